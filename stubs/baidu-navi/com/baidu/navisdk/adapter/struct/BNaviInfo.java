/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.struct.BNaviInfo (not served): the next manoeuvre during guidance. */
package com.baidu.navisdk.adapter.struct;

public class BNaviInfo {
    /** Metres to the next turn (the next node of the route). */
    public final int distance;
    /** Name of the next node. */
    public final String roadName;

    public BNaviInfo(int distance, String roadName) {
        this.distance = distance;
        this.roadName = roadName;
    }

    public int getDistance() {
        return distance;
    }
}
