/*
 * Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapView (not served): an Android view that
 * draws a plain background (no tiles), holds a BaiduMap, hands touches to it, and carries a plain
 * logo child at its bottom-left corner inside the map's view padding.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MapView extends FrameLayout {
    private final BaiduMap map;
    private final ImageView logo;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
        map = new BaiduMap(this);
        logo = new ImageView(context);
        logo.setImageDrawable(new ColorDrawable(Color.rgb(0x33, 0x66, 0xCC)));
        float d = context.getResources().getDisplayMetrics().density;
        LayoutParams lp = new LayoutParams((int) (48 * d), (int) (16 * d), Gravity.START | Gravity.BOTTOM);
        addView(logo, lp);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onCreate(Context context, Bundle state) {}

    public void onSaveInstanceState(Bundle out) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {
        destroyed = true;
        map.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void showZoomControls(boolean show) {}

    public void showScaleControl(boolean show) {}

    /** Keeps the logo inside the map's view padding. */
    void paddingChanged(int left, int top, int right, int bottom) {
        LayoutParams lp = (LayoutParams) logo.getLayoutParams();
        lp.leftMargin = left;
        lp.bottomMargin = bottom;
        logo.setLayoutParams(lp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.resized();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouch(event);
    }
}
