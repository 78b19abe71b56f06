/*
 * Stores each valid remaining-distance reading. After a rider via-point change arms the check, it
 * watches for an upward jump in remaining distance. A jump is added to the pending points' planned
 * distances. If no jump appears within the window, the check is disarmed and the distances stay as
 * they are.
 */
package cn.galnevia.app.navi

import android.os.SystemClock

class RemainingRunnable(private val remainM: Double) : Runnable {
    override fun run() {
        // NaN, infinite and negative readings are ignored, which leaves lastRemainM and the armed
        // check untouched.
        if (remainM.isFinite() && remainM >= 0) {
            NaviRoadSwitcher.lastRemainM = remainM
            val armedAt = NaviRoadSwitcher.riderJumpArmedAtMs
            if (armedAt != 0L) {
                val jump = RelayViaPolicy.remainJump(NaviRoadSwitcher.remainAtRiderChange, remainM)
                if (jump != null) {
                    NaviRoadSwitcher.riderJumpArmedAtMs = 0L
                    val inflated = RelayViaPolicy.inflatedAtDist(NaviRoadSwitcher.pending.map { it.atDistM }, jump)
                    NaviRoadSwitcher.pending.forEachIndexed { i, p -> p.atDistM = inflated[i] }
                    val injected = NaviRoadSwitcher.pending.count { it.atDistM > 0 }
                    NaviDebug.note("骑手改途经点后剩余里程上跳 ${jump} m → 里程兜底的切换点计划里程同步加上($injected 个)")
                } else if (SystemClock.elapsedRealtime() - armedAt > RelayViaPolicy.JUMP_WINDOW_MS) {
                    NaviRoadSwitcher.riderJumpArmedAtMs = 0L
                    NaviDebug.note("骑手改途经点后 30 s 内没观察到剩余里程上跳(删点 / 站就在路上)→ 兜底里程不动")
                }
            }
        }
    }
}
