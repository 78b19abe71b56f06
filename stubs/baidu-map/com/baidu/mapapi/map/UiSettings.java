/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.UiSettings (not served): which gestures a BaiduMap answers. */
package com.baidu.mapapi.map;

/**
 * Gesture and compass switches, all on by default except double-tap centre zoom;
 * setAllGesturesEnabled sets only the four gesture flags.
 */
public final class UiSettings {
    boolean scroll = true, zoom = true, rotate = true, overlook = true, compass = true;
    /** Double-tap zooms about the screen centre instead of the tapped point. */
    boolean enlargeCenter = false;

    public void setEnlargeCenterWithDoubleClickEnable(boolean on) {
        enlargeCenter = on;
    }

    public void setScrollGesturesEnabled(boolean on) {
        scroll = on;
    }

    public void setZoomGesturesEnabled(boolean on) {
        zoom = on;
    }

    public void setRotateGesturesEnabled(boolean on) {
        rotate = on;
    }

    public void setOverlookingGesturesEnabled(boolean on) {
        overlook = on;
    }

    public void setCompassEnabled(boolean on) {
        compass = on;
    }

    public void setAllGesturesEnabled(boolean on) {
        scroll = zoom = rotate = overlook = on;
    }

    public boolean isScrollGesturesEnabled() {
        return scroll;
    }

    public boolean isZoomGesturesEnabled() {
        return zoom;
    }

    public boolean isRotateGesturesEnabled() {
        return rotate;
    }

    public boolean isOverlookingGesturesEnabled() {
        return overlook;
    }

    public boolean isCompassEnabled() {
        return compass;
    }
}
