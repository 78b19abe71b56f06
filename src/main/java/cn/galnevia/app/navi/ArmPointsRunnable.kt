/*
 * Re-arms the shared switcher with a new set of switch points. Pending is rebuilt in via-index
 * order and the session flags are copied in. Timers are cleared, and the relay, retry and
 * rider-via state is reset so nothing from the previous arrangement carries over. It then logs
 * each point and posts a one-line screen summary. The location and via handlers act on the first
 * pending element, so the order built here decides which point fires next.
 */
package cn.galnevia.app.navi

import android.util.Log

/**
 * Loads the switch points into pending, ordered by via index, and resets the relay state
 * of the switcher for the new arrangement.
 */
internal class ArmPointsRunnable(
    private val points: List<SwitchPoint>,
    private val avoidCongestion: Boolean,
    private val viaIndexTrusted: Boolean,
    private val sessionVehicle: NaviVehicle,
) : Runnable {
    /**
     * Example: viaIndex values 3, null, 1 sort as 1, 3, null. viaIndexOrig is filled only while it
     * is still null, so a point that was re-armed after its index shifted keeps its first recorded
     * index.
     */
    override fun run() {
        // 按途经点下标排序,缺下标的排最后;原始下标未记过的,记下当前下标
        NaviRoadSwitcher.pending = points.sortedBy { it.viaIndex ?: Int.MAX_VALUE }
            .map { p -> if (p.viaIndexOrig == null) p.copy(viaIndexOrig = p.viaIndex) else p }
            .toMutableList()
        NaviRoadSwitcher.avoidCongestion = avoidCongestion
        NaviRoadSwitcher.viaIndexTrusted = viaIndexTrusted
        NaviRoadSwitcher.sessionVehicle = sessionVehicle
        NaviRoadSwitcher.clearWatchdog()
        NaviRoadSwitcher.clearDebugFire()
        // Seeded from the first point, in sorted order, that carries approachFillers; null when no
        // point does.
        NaviRoadSwitcher.approachRetry = NaviRoadSwitcher.pending.firstOrNull { it.approachFillers != null }
            ?.let { ApproachRelayRetry(it.approachFillers ?: 0) }
        NaviRoadSwitcher.inFlight = null // 新装上 → 复位接力状态
        NaviRoadSwitcher.inFlightRelayed = false
        NaviRoadSwitcher.retries = 0
        NaviRoadSwitcher.appliedCount = 0
        NaviRoadSwitcher.resetRiderVias() // 新一次装上重置，旧会话的已报记录不渗进新安排
        Log.i(
            "galnevia",
            "切换点装载 ${NaviRoadSwitcher.pending.size} 个(途经点下标${if (viaIndexTrusted) "可信" else "不可信,只靠坐标/里程"})",
        )
        // 逐个点列出具体切换路线：名字 → 路面 @里程 + 接力节点数
        NaviRoadSwitcher.pending.forEach { p ->
            Log.i(
                "galnevia",
                "  · via[${p.viaLabel}] ${NaviRoadSwitcher.logName(p.name)} → ${p.road} @${p.atDistM / 1000}km 接力节点 ${p.relayNodes?.size ?: 0}",
            )
        }
        // 屏显摘要：几个点 / 各点名→路面@km
        if (NaviRoadSwitcher.pending.isEmpty()) {
            NaviDebug.note("切换点装载 0 个 → 服务端没给切换点,全程沿用起步基调")
        } else {
            NaviDebug.note(
                "切换点装载 ${NaviRoadSwitcher.pending.size} 个(下标${if (viaIndexTrusted) "可信" else "不可信"}):" +
                    NaviRoadSwitcher.pending.joinToString(" / ") {
                        "${it.name.ifBlank { "无名" }}→${if (it.road == RoadType.EXPRESS) "高速" else "地面"}@${it.atDistM / 1000}km"
                    },
            )
        }
    }
}
