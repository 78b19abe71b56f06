/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MarkerOptions (not served). */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/**
 * Collects marker settings fluently; create() rejects a null position with
 * IllegalArgumentException, then copies the shared fields through fill() and the rest into a new
 * Marker.
 */
public final class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorX = 0.5f, anchorY = 1f;
    private float rotate;
    private float alpha = 1f;
    private String title;
    private boolean clickable = true;

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    public MarkerOptions zIndex(int z) {
        zIndex = z;
        return this;
    }

    public MarkerOptions rotate(float r) {
        rotate = r;
        return this;
    }

    public MarkerOptions alpha(float a) {
        alpha = a;
        return this;
    }

    public MarkerOptions title(String t) {
        title = t;
        return this;
    }

    public MarkerOptions visible(boolean v) {
        visible = v;
        return this;
    }

    public MarkerOptions clickable(boolean c) {
        clickable = c;
        return this;
    }

    public MarkerOptions extraInfo(Bundle b) {
        extraInfo = b;
        return this;
    }

    @Override
    Overlay create() {
        if (position == null) throw new IllegalArgumentException("marker position can not be null");
        Marker m = new Marker();
        fill(m);
        m.position = position;
        m.icon = icon;
        m.anchorX = anchorX;
        m.anchorY = anchorY;
        m.rotate = rotate;
        m.alpha = alpha;
        m.title = title;
        m.clickable = clickable;
        return m;
    }
}
