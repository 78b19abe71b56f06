/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Projection (not served): screen pixels ↔ points of a BaiduMap's current status. */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng p) {
        if (p == null) return null;
        double[] xy = map.toScreen(map.getMapStatus(), p);
        return new Point((int) Math.round(xy[0]), (int) Math.round(xy[1]));
    }

    public LatLng fromScreenLocation(Point p) {
        if (p == null) return null;
        return map.fromScreen(map.getMapStatus(), p.x, p.y);
    }

    /** Pixels that [meters] span at the equator at the current zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters / BaiduMap.metersPerPixel(map.getMapStatus().zoom, 0));
    }
}
