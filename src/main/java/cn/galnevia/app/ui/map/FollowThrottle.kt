/*
 * Keeps a quiet window after each issue and at most one pending delayed request; callers report
 * issues, completed delayed runs and cancels.
 */
package cn.galnevia.app.ui.map

import kotlin.math.max

/* 视角跟随节流：两次发起之间至少间隔 [minIntervalMs]；窗口内的请求合并成一次延迟触发。 */
class FollowThrottle(private val minIntervalMs: Long) {

    private companion object {
        const val NEVER = Long.MIN_VALUE   // 尚未发起过：第一次请求直接放行
    }

    private var quietUntil = NEVER
    private var pending = false

    /** 返回 0 = 立刻放行(调用方随后 [issued])；>0 = 距窗口结束的毫秒数，调用方应延迟触发；-1 = 已有延迟触发挂起，本次丢弃。 */
    fun request(nowMs: Long): Long {
        if (pending) return -1   // 只留一个延迟触发
        if (quietUntil == NEVER) return 0
        val quiet = quietUntil - nowMs
        // Example: issued at 1000 with minIntervalMs 500 gives quietUntil 1500, so a request at
        // 1200 returns 300 and marks pending.
        if (quiet <= 0) return 0
        pending = true
        return quiet
    }

    /** 刚发起过：窗口结束时间 = [nowMs] + max([minIntervalMs], [holdMs])。*/
    fun issued(nowMs: Long, holdMs: Long = 0) {
        // holdMs only lengthens the window: holdMs 200 with minIntervalMs 500 still ends at nowMs
        // + 500.
        quietUntil = nowMs + max(minIntervalMs, holdMs)
    }

    /** 延迟触发已执行：清除挂起标记。*/
    fun pendingRan() { pending = false }

    fun cancel() { pending = false }
}
