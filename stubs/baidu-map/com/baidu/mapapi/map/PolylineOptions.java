/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.PolylineOptions (not served). */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects line settings; create() needs at least two points and copies points, width and colours
 * into a new Polyline, but isGradient, lineCapType and lineJoinType never reach it here, while the
 * SDK's polylines draw with them.
 */
public final class PolylineOptions extends OverlayOptions {
    public enum LineCapType { LineCapButt, LineCapRound }

    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound, LineJoinBerzier }

    private List<LatLng> points;
    private int width = 5;
    private int color = 0xFF000000;
    private List<Integer> colors;
    private boolean gradient;
    private LineCapType capType = LineCapType.LineCapButt;
    private LineJoinType joinType = LineJoinType.LineJoinRound;

    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions colorsValues(List<Integer> colors) {
        this.colors = colors;
        return this;
    }

    public PolylineOptions isGradient(boolean gradient) {
        this.gradient = gradient;
        return this;
    }

    public PolylineOptions lineCapType(LineCapType t) {
        capType = t;
        return this;
    }

    public PolylineOptions lineJoinType(LineJoinType t) {
        joinType = t;
        return this;
    }

    public PolylineOptions zIndex(int z) {
        zIndex = z;
        return this;
    }

    public PolylineOptions visible(boolean v) {
        visible = v;
        return this;
    }

    @Override
    Overlay create() {
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException("points count can not less than 2");
        }
        Polyline p = new Polyline();
        fill(p);
        p.points = new ArrayList<>(points);
        p.width = width;
        p.color = color;
        p.colors = colors;
        return p;
    }
}
