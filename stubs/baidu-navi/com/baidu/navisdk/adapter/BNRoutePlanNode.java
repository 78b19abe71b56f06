/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.BNRoutePlanNode (not served): a start, via or end point (BD-09) of a route. */
package com.baidu.navisdk.adapter;

public class BNRoutePlanNode {
    private final double latitude, longitude;
    private final String name;
    private final int nodePrefer;

    BNRoutePlanNode(double latitude, double longitude, String name, int nodePrefer) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.nodePrefer = nodePrefer;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getNodePrefer() {
        return nodePrefer;
    }

    public static class Builder {
        private double latitude = Double.NaN, longitude = Double.NaN;
        private String name = "";
        private int nodePrefer;

        public Builder latitude(double v) {
            latitude = v;
            return this;
        }

        public Builder longitude(double v) {
            longitude = v;
            return this;
        }

        public Builder name(String v) {
            name = v;
            return this;
        }

        public Builder nodePrefer(int v) {
            nodePrefer = v;
            return this;
        }

        public BNRoutePlanNode build() {
            return new BNRoutePlanNode(latitude, longitude, name, nodePrefer);
        }
    }
}
