/* Stand-in for Baidu Map SDK's com.baidu.mapapi.search.geocode.ReverseGeoCodeOption (not served). */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;
    int radius = 1000;
    int pageSize = 10;
    int newVersion;

    public ReverseGeoCodeOption location(LatLng p) {
        location = p;
        return this;
    }

    /** Metres around the point within which named regions are reported. */
    public ReverseGeoCodeOption radius(int r) {
        radius = r;
        return this;
    }

    public ReverseGeoCodeOption pageSize(int n) {
        pageSize = n;
        return this;
    }

    public ReverseGeoCodeOption newVersion(int v) {
        newVersion = v;
        return this;
    }
}
