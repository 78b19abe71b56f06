/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapStatusUpdate (not served): a change of camera, worked out against the map it is applied to. */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    interface Change {
        /** The status after the change, given the map (for its size) and its current status. */
        MapStatus.Builder apply(BaiduMap map, MapStatus current);
    }

    final Change change;

    MapStatusUpdate(Change change) {
        this.change = change;
    }
}
