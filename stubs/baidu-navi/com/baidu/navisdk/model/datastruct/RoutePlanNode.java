/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.model.datastruct.RoutePlanNode (not served): a route node inside the engine. */
package com.baidu.navisdk.model.datastruct;

public class RoutePlanNode {
    public double latitude, longitude;
    public String name = "";
}
