/*
 * Runnable that records a rider's route edit into NaviRoadSwitcher's relay book and
 * NaviResumeStore. Each run logs the change, invalidates via indices and arms the rider jump, then
 * branches on type: 1 adds a via, 6 removes one, and 10 replaces the end. Other types stop after
 * those shared steps. riderBook and riderNodes are kept aligned by position, so each branch
 * updates them together.
 */
package cn.galnevia.app.navi

import android.os.SystemClock
import com.baidu.navisdk.adapter.BNRoutePlanNode

/**
 * 骑手在原生导航页改了路线（加/删途经点、改终点）后，在主线程把改动记进接力账本。
 */
class RiderRouteChangeOnMain(
    private val type: Int,
    private val node: BNRoutePlanNode?,
    private val index: Int?,
    private val ok: Boolean,
) : Runnable {
    override fun run() {
        val what = NaviRoadSwitcher.riderChangeName(type)
        val name = node?.name ?: ""
        NaviDebug.note("骑手在原生页$what:via[${index ?: "-"}]「$name」${if (ok) "" else " 失败"}${if (node == null) ",没给节点" else ""}")
        NaviRoadSwitcher.invalidateViaIndices("骑手$what")
        NaviRoadSwitcher.armRiderJump()
        when (type) {
            // 加途经点
            1 -> {
                // Without a coordinate the via cannot be booked, so nothing is stored and a relay
                // will not keep it.
                val pt = node?.let { NaviRoadSwitcher.ptOf(it) }
                if (node == null || pt == null) {
                    NaviDebug.note("⚠️ SDK 没给出新途经点的坐标 → 接力时保不住它")
                    return
                }
                // add returns the slot it used, or null when the book declines; on null neither
                // riderNodes nor the resume store changes.
                val at = NaviRoadSwitcher.riderBook.add(RiderVia(pt.lat, pt.lon, name))
                // 账本收下了才按它给的位子插进节点表
                if (at != null) {
                    // A slot at or past the end appends instead of inserting; e.g. at=3 with 2
                    // nodes appends.
                    if (at >= NaviRoadSwitcher.riderNodes.size) NaviRoadSwitcher.riderNodes.add(node) else NaviRoadSwitcher.riderNodes.add(at, node)
                    NaviResumeStore.addRiderVia(pt.lat, pt.lon, name, NaviRoadSwitcher.lastCar)
                    NaviDebug.note("记下骑手途经点「$name」(共 ${NaviRoadSwitcher.riderBook.vias.size} 个;接力时按走向并进,续导也带)")
                }
            }
            // 删途经点
            6 -> {
                val pt = node?.let { NaviRoadSwitcher.ptOf(it) }
                if (pt == null) {
                    // 没坐标时先看删除键点击是否已记过，没有才让账本自己对
                    val pre = NaviRoadSwitcher.riderDeleteClicks.covers(SystemClock.elapsedRealtime())
                    if (pre) {
                        NaviDebug.note("删途经点:SDK 没给节点(点删除键那一拍已按 onViaDeleteClicked 记过,剩 ${NaviRoadSwitcher.riderBook.vias.size} 个)")
                    } else {
                    // The snapshot is taken before reconciling so each removed entry can be mapped
                    // back to its old position in riderNodes.
                    val before = NaviRoadSwitcher.riderBook.vias.toList()
                    val removed = NaviRoadSwitcher.riderBook.reconcileAfterDelete(null)
                    removed.forEach { v ->
                        // 按删前账本里的位子把对应节点一并去掉
                        val i = before.indexOf(v)
                        if (i in NaviRoadSwitcher.riderNodes.indices) NaviRoadSwitcher.riderNodes.removeAt(i)
                        NaviResumeStore.removeRiderVia(v.lat, v.lon)
                    }
                    NaviDebug.note(
                        if (removed.isEmpty())
                            "删途经点:SDK 没给节点、onViaDeleteClicked 也没来 → 对不出删的是哪个,账本不动(剩 ${NaviRoadSwitcher.riderBook.vias.size} 个;接力可能把它加回来)"
                        else "删途经点:SDK 没给节点,账本只 1 个未到过的站 → 去掉「${removed.joinToString(" / ", transform = RiderViaNameSelector)}」(剩 ${NaviRoadSwitcher.riderBook.vias.size} 个)"
                    )
                    }
                    return
                }
                NaviRoadSwitcher.removeRiderVia(pt, name)
            }
            // 改终点
            10 -> {
                if (!ok) {
                    NaviDebug.note("改终点失败 → 不记新终点(接力仍用原终点)"); return
                }
                // A null node is still stored here; only a non-null node with coordinates updates
                // the resume store.
                NaviRoadSwitcher.riderEnd = node
                node?.let { NaviRoadSwitcher.ptOf(it) }?.let { p -> NaviResumeStore.setEnd(p.lat, p.lon, name) }
                NaviDebug.note(
                    if (node == null) "⚠️ SDK 没给出新终点 → 接力时仍用原终点"
                    else "记下骑手改的终点「$name」:接力时串尾换成它"
                )
            }
        }
    }
}
