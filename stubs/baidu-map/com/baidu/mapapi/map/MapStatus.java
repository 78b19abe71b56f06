/*
 * Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapStatus (not served): where the camera of a
 * BaiduMap stands (centre, zoom, rotation, overlook) and, once the map has a size, the area it shows.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float overlook;
    public final Point targetScreen;
    /** The shown area; null until the map has a size. */
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, float rotate, float overlook, Point targetScreen, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
        this.targetScreen = targetScreen;
        this.bound = bound;
    }

    @Override
    public String toString() {
        return "MapStatus{target=" + target + ", zoom=" + zoom + ", rotate=" + rotate + ", overlook=" + overlook + "}";
    }

    /** Builds a status; a part left unset keeps the map's current value when applied. */
    public static final class Builder {
        LatLng target;
        float zoom = Float.NaN;
        float rotate = Float.NaN;
        float overlook = Float.NaN;
        Point targetScreen;

        public Builder() {}

        public Builder(MapStatus s) {
            target = s.target;
            zoom = s.zoom;
            rotate = s.rotate;
            overlook = s.overlook;
            targetScreen = s.targetScreen;
        }

        public Builder target(LatLng t) {
            target = t;
            return this;
        }

        public Builder zoom(float z) {
            zoom = z;
            return this;
        }

        public Builder rotate(float r) {
            rotate = r;
            return this;
        }

        public Builder overlook(float o) {
            overlook = o;
            return this;
        }

        public Builder targetScreen(Point p) {
            targetScreen = p;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, rotate, overlook, targetScreen, null);
        }
    }
}
