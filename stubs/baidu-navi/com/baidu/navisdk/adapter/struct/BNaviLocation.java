/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.struct.BNaviLocation (not served): the car's fix during guidance (BD-09). */
package com.baidu.navisdk.adapter.struct;

public class BNaviLocation {
    public final double latitude;
    public final double longitude;
    /** Course, degrees clockwise from north. */
    public final float direction;
    /** km/h. */
    public final float speed;
    public final float accuracy;

    public BNaviLocation(double latitude, double longitude, float direction, float speed, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
        this.speed = speed;
        this.accuracy = accuracy;
    }
}
