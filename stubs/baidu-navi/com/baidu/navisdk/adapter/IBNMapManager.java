/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNMapManager (not served): the map of the guidance page. */
package com.baidu.navisdk.adapter;

import com.baidu.mapapi.map.MapView;

public interface IBNMapManager {
    /** The guidance page's map; null while no guidance page exists. */
    MapView getMapView();
}
