/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Polyline (not served): a line through points. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Line overlay whose setPoints keeps its own copy of the list and tells an attached map.
 */
public final class Polyline extends Overlay {
    List<LatLng> points = new ArrayList<>();
    int width = 5;
    int color = 0xFF000000;
    List<Integer> colors;

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        changed();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        changed();
    }
}
