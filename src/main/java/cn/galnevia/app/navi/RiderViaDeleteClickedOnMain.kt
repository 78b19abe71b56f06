/*
 * Handles a delete-button click: riderDeleteClicks.click takes the node's point and the time, and
 * returns the point to remove or null to do nothing.
 */
package cn.galnevia.app.navi

import android.os.SystemClock
import com.baidu.navisdk.adapter.BNRoutePlanNode

/**
 * 骑手在原生页点了途经点删除键：删除点击记录认出要删的点后，才从账本里去掉它。
 */
class RiderViaDeleteClickedOnMain(
    private val node: BNRoutePlanNode?,
) : Runnable {
    override fun run() {
        val pt = NaviRoadSwitcher.riderDeleteClicks.click(node?.let { NaviRoadSwitcher.ptOf(it) }, SystemClock.elapsedRealtime()) ?: return
        NaviRoadSwitcher.removeRiderVia(pt, node?.name ?: "")
    }
}
