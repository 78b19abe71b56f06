/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.struct.BNRoutePlanInfo (not served): the node a re-plan during guidance was about, and its place among the nodes. */
package com.baidu.navisdk.adapter.struct;

import com.baidu.navisdk.adapter.BNRoutePlanNode;

public class BNRoutePlanInfo {
    private final BNRoutePlanNode routePlanNode;
    private final int routePlanNodeIndex;

    public BNRoutePlanInfo(BNRoutePlanNode node, int index) {
        this.routePlanNode = node;
        this.routePlanNodeIndex = index;
    }

    public BNRoutePlanNode getRoutePlanNode() {
        return routePlanNode;
    }

    public int getRoutePlanNodeIndex() {
        return routePlanNodeIndex;
    }
}
