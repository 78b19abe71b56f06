/*
 * Handles a via-point report only while switch points are pending, after marking rider vias near
 * the last car position as passed. A dropped index is either charged to the approach-filler
 * budget, or taken out of pending's index numbering, voiding the point that sat on it. A passed
 * index fires the head point only when RelayViaPolicy also accepts the car's distance and age.
 * Otherwise it notes the reason once per index.
 */
package cn.galnevia.app.navi

import android.util.Log

/**
 * Handles the SDK reporting a via point at [index], either passed or dropped by a yaw
 * ([dropped]). A dropped via shifts the later indices down; a passed one may fire the
 * next switch point.
 */
internal class OnPassViaRunnable(private val dropped: Boolean, private val index: Int) : Runnable {
    override fun run() {
        if (NaviRoadSwitcher.pending.isEmpty()) return
        NaviRoadSwitcher.lastCar?.let { NaviRoadSwitcher.markRiderPassed(it, RiderViaBook.PASS_EVENT_M, "SDK 报途经点 dropped=${dropped}") }
        if (dropped) {
            // 补进的途经点被丢弃时只扣补点计数,切换点下标不动
            val retry = NaviRoadSwitcher.approachRetry
            val retryTargetVia = (NaviRoadSwitcher.inFlight?.takeIf { it.approachFillers != null } ?: NaviRoadSwitcher.pending.firstOrNull { it.approachFillers != null })?.viaIndex
            // Filler window example: with target via 2 and 3 fillers, drops at 3, 4 and 5 count as
            // fillers, and each one shrinks the window by one. Drops at 2 or 6 fall through to the
            // shift below.
            if (retry != null && retryTargetVia != null && index > retryTargetVia && index <= retryTargetVia + retry.fillers) {
                retry.fillers--
                NaviDebug.note("补进的路线途经点 via[$index] 被偏航丢弃(剩 ${retry.fillers} 个;路线切换点下标不动)")
                return
            }
            val dropped = NaviRoadSwitcher.pending.firstOrNull { it.viaIndex == index }
            // 丢弃的途经点让出占位:其后各点下标都 -1
            NaviRoadSwitcher.pending.forEach { p -> p.viaIndex?.let { if (it > index) p.viaIndex = it - 1 } }
            if (dropped != null) {
                Log.w("galnevia", "切换点 via[$index] ${NaviRoadSwitcher.logName(dropped.name)} 被偏航丢弃,改等坐标/里程触发")
                NaviDebug.note("⚠️ 切换点 @${dropped.name.ifBlank { "无名" }} 的途经点被偏航丢弃 → 下标失效,改由坐标/里程触发")
                // 失效点作废:下标清空且打丢点标记
                dropped.viaIndex = null
                dropped.droppedByYaw = true
            }
            return
        }
        val target = NaviRoadSwitcher.pending.first()
        if (RelayViaPolicy.viaSignalFires(
                target.viaIndex, NaviRoadSwitcher.viaIndexTrusted, index,
                NaviRoadSwitcher.carDistTo(target), NaviRoadSwitcher.carAgeS(), target.nearM.toDouble(),
            )
        ) {
            NaviRoadSwitcher.apply(SwitchTrigger.VIA)
            return
        }
        // 序号到了但车位不支持:每个序号只提示一次
        if (RelayViaPolicy.viaSignalFires(target.viaIndex, NaviRoadSwitcher.viaIndexTrusted, index) && NaviRoadSwitcher.viaHeldNoted != index) {
            NaviRoadSwitcher.viaHeldNoted = index
            val ageS = NaviRoadSwitcher.carAgeS()
            val fail = when {
                ageS == null -> "缺失"
                ageS > 60.0 -> "不新鲜"
                else -> "离切换点 ${((NaviRoadSwitcher.carDistTo(target) ?: 0.0) / 1000).toInt()} km"
            }
            NaviDebug.note("途经点序号到了 via[$index] 但车位$fail → 当序号失真,不按序号切 @${target.name.ifBlank { "无名" }}")
        }
    }
}
