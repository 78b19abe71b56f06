/*
 * Handles a failed route recalculation using NaviRoadSwitcher's shared state: it takes the
 * in-flight switch point, clears the watchdog and in-flight flags, then decides whether to requeue
 * the point. Approach points defer to the approach retry object, which may give up on them. Other
 * points go back to the head of pending a limited number of times before they are dropped.
 */
package cn.galnevia.app.navi

import android.util.Log
import cn.galnevia.app.diag.DiagRelay

class ReCalcFailedRunnable(private val report: Boolean, private val timedOut: Boolean, private val cancelled: Boolean) : Runnable {
    override fun run() {
        // Acts only while a switch is in flight. A duplicate or late callback finds null and does
        // nothing.
        val point = NaviRoadSwitcher.inFlight ?: return

        if (report) DiagRelay.failed(timedOut)
        NaviRoadSwitcher.clearWatchdog()
        NaviRoadSwitcher.inFlight = null
        NaviRoadSwitcher.inFlightRelayed = false
        val retry = NaviRoadSwitcher.approachRetry
        if (point.approachFillers != null && retry != null) {
            // When onFailed returns false, the point is not requeued.
            if (!retry.onFailed(NaviRoadSwitcher.lastTraveledM, cancelled)) {
                NaviRoadSwitcher.giveUpApproach(point, retry, if (cancelled) "取消" else "失败")
                return
            }
            NaviRoadSwitcher.pending.add(0, point)
            val n = retry.attempts; val km = "%.1f".format(retry.sinceFirstM(NaviRoadSwitcher.lastTraveledM) / 1000)
            NaviDebug.note("❌ 接驳 → 路线接力第 ${n} 次没成(起点后 ${km}km)→ 等下一个信号再试(上限 4 次)")
            NaviActivityHost.current?.showRelayNotice("还没接上路线,正在重试…", true)
            return
        }

        // A cancelled failure is never retried. With retries at 0, 1 or 2 the point is requeued,
        // so the fourth failure resets the counter and drops the point.
        if (!cancelled && NaviRoadSwitcher.retries < 3) {
            NaviRoadSwitcher.retries++; NaviRoadSwitcher.pending.add(0, point)
            Log.w("galnevia", "重算失败,切换点 ${NaviRoadSwitcher.logName(point.name)} 放回队首(第 ${NaviRoadSwitcher.retries} 次)")
            NaviDebug.note("❌ 重算失败 @${point.name.ifBlank { "无名" }},放回队首(第 ${NaviRoadSwitcher.retries} 次)")
        } else {
            NaviRoadSwitcher.retries = 0
            Log.e("galnevia", "切换点 ${NaviRoadSwitcher.logName(point.name)} 放弃(cancelled=$cancelled)")
            NaviDebug.note("❌ 切换点 @${point.name.ifBlank { "无名" }} 放弃(cancelled=$cancelled)")
        }
    }
}
