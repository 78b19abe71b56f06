/*
 * Turns report outcomes into a wait time: the callbacks adjust a backoff step and a stop flag, and
 * the loop then asks delayMs how long to sleep. A nonzero step overrides any poll interval.
 */
package cn.galnevia.app.data

/**
 * 上报节拍编排。
 * 状态机：
 *  - 成功响应 → onResponse(nextPollSec)：退避复位，按服务端下发的 nextPollSec 节拍
 *  - 400 / 429 → onHttp：不退避也不停止，保持当前节拍
 *  - 401 / 403 / 409 → stopped = true，终止上报循环
 *  - 其他失败（5xx 等）及网络异常 → onHttp / onTransport：指数退避（backoffMs），最多 5 档封顶
 */
class CruiseTickPacer(private var basePollSec: Int = 2) {
    /**
     * Stays 0 until onResponse gets a positive value, then keeps overriding basePollSec.
     */
    private var nextPollSec = 0

    var step = 0
        private set

    /**
     * Nothing here resets it, so the caller must check it before each report.
     */
    var stopped = false
        private set

    /** 设置基础轮询间隔（秒），非正数忽略 */
    fun setBase(pollSec: Int) {
        if (pollSec > 0) basePollSec = pollSec
    }

    /** 成功响应：退避复位，按本次下发的 nextPollSec 节拍 */
    fun onResponse(nextPollSec: Int) {
        step = 0
        if (nextPollSec > 0) this.nextPollSec = nextPollSec
    }

    fun onHttp(code: Int) {
        when (code) {
            400, 429 -> Unit                         // 不退避也不停止
            401, 403, 409 -> stopped = true          // 停止上报
            else -> fail()                           // 其他错误 → 退避重试
        }
    }

    /** 网络异常：退避重试 */
    fun onTransport() = fail()

    private fun fail() {
        step = (step + 1).coerceAtMost(5)
    }

    fun delayMs(): Long {
        if (step > 0) return CruiseMath.backoffMs(step)
        // E.g. step 0, nextPollSec 0 and base 2 give 2000 ms.
        val sec = if (nextPollSec > 0) nextPollSec else basePollSec
        return sec.coerceAtLeast(1) * 1000L
    }
}
