/*
 * Tears down a switch session, mirroring the resets done on arming. It logs applied and
 * untriggered counts only when points remain. It stops the watchdog and debug fire, and hides the
 * relay banner if a host activity exists. It disarms both watches and empties pending, in-flight,
 * retry and rider-via state.
 */
package cn.galnevia.app.navi

import android.util.Log

/**
 * Parks the switcher: hides the relay banner, disarms the watches and clears pending,
 * in-flight and retry state.
 */
internal class DisarmRunnable : Runnable {
    override fun run() {
        if (NaviRoadSwitcher.pending.isNotEmpty()) {
            Log.i("galnevia", "切换器卸载(剩余 ${NaviRoadSwitcher.pending.size} 个未触发)")
            NaviDebug.note("切换器卸载:已切 ${NaviRoadSwitcher.appliedCount} 个,剩余 ${NaviRoadSwitcher.pending.size} 个未触发")
        }
        NaviRoadSwitcher.clearWatchdog()
        NaviActivityHost.current?.hideRelayBanner("导航结束/切换器卸载")
        RestrictionBannerWatch.disarm()
        AlongNaviWatch.disarm()
        NaviRoadSwitcher.clearDebugFire()
        NaviRoadSwitcher.approachRetry = null
        NaviRoadSwitcher.pending.clear()
        NaviRoadSwitcher.inFlight = null
        NaviRoadSwitcher.inFlightRelayed = false
        NaviRoadSwitcher.retries = 0
        NaviRoadSwitcher.appliedCount = 0
        NaviRoadSwitcher.resetRiderVias() // 会话清空,已报记录一并丢
    }
}
