/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.TextureMapView (not served): the same plain map view as MapView. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

public class TextureMapView extends MapView {
    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
