/*
 * Calls issue no more often than the throttle allows, turning each request result into an
 * immediate call, one delayed retry on the main looper, or a drop. fire clears the pending mark
 * before requesting again, so a delayed retry re-checks the window.
 */
package cn.galnevia.app.ui.map

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** 视角跟随节流发起器：按 [FollowThrottle] 的结论立即调用 [issue]，或在主线程延迟到窗口结束再试。 */
internal class FollowIssuer(minIntervalMs: Long, private val issue: () -> Boolean) {

    private val handler = Handler(Looper.getMainLooper())
    private val throttle = FollowThrottle(minIntervalMs)
    private val fire = Runnable { throttle.pendingRan(); request() }

    /** 请求一次跟随。窗口空闲时立即调用 [issue]，返回 true 才记为已发；
     *  窗口未结束则延迟到窗口结束再试；已有延迟任务时丢弃本次。*/
    fun request() {
        when (val d = throttle.request(SystemClock.uptimeMillis())) {
            // A false return records nothing, so the window stays open and the next request may
            // try again at once.
            0L -> if (issue()) throttle.issued(SystemClock.uptimeMillis())
            -1L -> Unit                       // 已有延迟任务：丢弃
            else -> handler.postDelayed(fire, d)
        }
    }

    /** 外部已发起一次：记入节流，窗口按 max(minIntervalMs, [holdMs]) 计。*/
    fun noteIssued(holdMs: Long = 0) { throttle.issued(SystemClock.uptimeMillis(), holdMs) }

    /**
     * Removes the posted retry and clears pending together, so a later request can post afresh.
     */
    fun cancel() { handler.removeCallbacks(fire); throttle.cancel() }
}
