package cn.galnevia.app.navi

import android.os.SystemClock

/**
 * Records the remaining distance at the moment a rider changed the via points, as the
 * baseline for the later jump check. Without a remaining-distance reading this is noted once.
 */
internal class ArmRiderJumpRunnable : Runnable {
    override fun run() {
        // Only the first rider change after a reset sets the baseline; later changes keep it.
        if (NaviRoadSwitcher.riderJumpArmedAtMs != 0L) return
        // A reading of zero or less counts as missing.
        if (NaviRoadSwitcher.lastRemainM <= 0.0) {
            // 没有剩余里程读数:只提示一次
            if (!NaviRoadSwitcher.remainMissingNoted) {
                NaviRoadSwitcher.remainMissingNoted = true
                NaviDebug.note("⚠️ 没有剩余里程读数(onRemainInfoUpdate 没来)→ 骑手改途经点的绕行无法折进里程兜底,只剩「车在切换点前且离得远不切」这道护栏")
            }
            return
        }
        NaviRoadSwitcher.remainAtRiderChange = NaviRoadSwitcher.lastRemainM
        // elapsedRealtime is used, so wall-clock changes do not move the baseline.
        NaviRoadSwitcher.riderJumpArmedAtMs = SystemClock.elapsedRealtime()
    }
}
