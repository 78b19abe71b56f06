/*
 * Relays the SDK's route recalculation after the rider edits via points or the destination on the
 * native page: onStart arms the rider jump before recalculating, then each outcome goes to
 * NaviRoadSwitcher and SupplyViaFlow.
 */
package cn.galnevia.app.navi

import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.baidu.navisdk.adapter.struct.BNRoutePlanInfo

/**
 * 骑手在原生导航页「改途经点 / 终点」后 SDK 重算的算路回调，
 * 结果转给 [NaviRoadSwitcher] 与 [SupplyViaFlow]。
 */
object NaviRiderViaCallback : IBNRouteGuideManager.RoutePlanCallbackListener {

    override fun onStart() {
        NaviDebug.note("骑手在原生页改途经点 / 终点:SDK 开始重算")
        // SDK 即将重算：先把跳转设好
        NaviRoadSwitcher.armRiderJump()
    }

    override fun onSuccess(type: Int, info: BNRoutePlanInfo?) {
        NaviRoadSwitcher.onRiderRouteChange(type, info?.routePlanNode, info?.routePlanNodeIndex, true)
        SupplyViaFlow.onRiderRouteChange(type, info?.routePlanNode, true)
    }

    /**
     * Failure passes the same type and nodes as success but false as the last argument; a null
     * info sends null nodes.
     */
    override fun onFail(type: Int, info: BNRoutePlanInfo?) {
        NaviRoadSwitcher.onRiderRouteChange(type, info?.routePlanNode, info?.routePlanNodeIndex, false)
        SupplyViaFlow.onRiderRouteChange(type, info?.routePlanNode, false)
    }
}
