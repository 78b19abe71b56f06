/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapStatusUpdateFactory (not served). */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {}

    public static MapStatusUpdate newMapStatus(final MapStatus s) {
        return new MapStatusUpdate((map, cur) -> {
            MapStatus.Builder b = new MapStatus.Builder(cur);
            if (s.target != null) b.target(s.target);
            if (!Float.isNaN(s.zoom)) b.zoom(s.zoom);
            if (!Float.isNaN(s.rotate)) b.rotate(s.rotate);
            if (!Float.isNaN(s.overlook)) b.overlook(s.overlook);
            if (s.targetScreen != null) b.targetScreen(s.targetScreen);
            return b;
        });
    }

    public static MapStatusUpdate newLatLng(final LatLng p) {
        return new MapStatusUpdate((map, cur) -> new MapStatus.Builder(cur).target(p));
    }

    public static MapStatusUpdate newLatLngZoom(final LatLng p, final float zoom) {
        return new MapStatusUpdate((map, cur) -> new MapStatus.Builder(cur).target(p).zoom(zoom));
    }

    public static MapStatusUpdate zoomTo(final float zoom) {
        return new MapStatusUpdate((map, cur) -> new MapStatus.Builder(cur).zoom(zoom));
    }

    public static MapStatusUpdate zoomBy(final float by) {
        return new MapStatusUpdate((map, cur) -> new MapStatus.Builder(cur).zoom(cur.zoom + by));
    }

    public static MapStatusUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static MapStatusUpdate zoomOut() {
        return zoomBy(-1f);
    }

    /** Centres on the bounds at the largest zoom that shows them whole in the map's view. */
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds) {
        return new MapStatusUpdate((map, cur) -> map.fit(cur, bounds, 0, 0, 0, 0, -1, -1));
    }

    /** As [newLatLngBounds], fitting the bounds into width × height pixels. */
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height) {
        return new MapStatusUpdate((map, cur) -> map.fit(cur, bounds, 0, 0, 0, 0, width, height));
    }

    /** As [newLatLngBounds], keeping the given pixel paddings clear. */
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds, final int left, final int top,
                                                  final int right, final int bottom) {
        return new MapStatusUpdate((map, cur) -> map.fit(cur, bounds, left, top, right, bottom, -1, -1));
    }
}
