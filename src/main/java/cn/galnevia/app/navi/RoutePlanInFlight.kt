/*
 * Tracks at most one in-flight route-planning request. accepted replaces any earlier entry and
 * issues a new, increasing ticket, so a late settle for an older ticket returns null and cannot
 * clear the newer entry. Queries treat an entry older than STALE_MS as not in flight but do not
 * remove it. takeExpired reports such an entry only once. nextWaitStep lets a caller poll until
 * planning ends or the wait limit passes.
 */
package cn.galnevia.app.navi

/**
 * 记录当前在飞的路线规划请求。
 *
 * 请求被采纳时 [accepted] 登记并返回 ticket，结束时以同一 ticket 调 [settle] 清除；
 * 登记超过 [STALE_MS] 视为过期。所有状态读写都持 [lock]；时钟可注入，默认用单调时钟。
 */
class RoutePlanInFlight(private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 }) {

    /** 请求来源标签（仅诊断日志区分）。 */
    enum class Source(val label: String) { START("初次导航"), RELAY("接力") }

    /** 等待在飞规划时的下一步：放行 / 继续等 / 放弃。 */
    enum class WaitStep { GO, WAIT, GIVE_UP }

    private class Entry(val ticket: Long, val source: Source, val sinceMs: Long) {
        var expiryReported = false
    }

    private var current: Entry? = null
    private var seq = 0L
    private val lock = Any()

    // The comparison is >=, so an entry that is exactly 90 000 ms old is already stale.
    private fun expired(e: Entry) = clockMs() - e.sinceMs >= STALE_MS

    fun nowMs(): Long = clockMs()

    /** 登记一个在飞请求，返回其 ticket。 */
    fun accepted(source: Source): Long = synchronized(lock) {
        seq++
        current = Entry(seq, source, clockMs())
        seq
    }

    /** 请求结束：ticket 与当前登记一致则清除并返回在飞毫秒；不一致或无登记返回 null。 */
    fun settle(ticket: Long): Long? = synchronized(lock) {
        val c = current ?: return null
        if (c.ticket != ticket) return null
        current = null
        clockMs() - c.sinceMs
    }

    fun isInFlight(): Boolean = synchronized(lock) { current?.takeIf { !expired(it) } != null }

    fun inFlightMs(): Long? = synchronized(lock) { current?.takeIf { !expired(it) }?.let { clockMs() - it.sinceMs } }

    fun inFlightSource(): Source? = synchronized(lock) { current?.takeIf { !expired(it) }?.source }

    /** 当前登记已过期且尚未报告时返回其在飞毫秒（只返回一次）；否则返回 null。 */
    fun takeExpired(): Long? = synchronized(lock) {
        val c = current ?: return null
        // expiryReported belongs to the entry, so calling accepted again resets it.
        if (!expired(c) || c.expiryReported) return null
        c.expiryReported = true
        clockMs() - c.sinceMs
    }

    /** 按当前是否在飞与已等待时长给出下一步。 */
    fun nextWaitStep(waitedMs: Long): WaitStep = waitStep(isInFlight(), waitedMs)

    companion object {
        val shared = RoutePlanInFlight()

        /** 不在飞 → GO；已等满 [WAIT_LIMIT_MS] → GIVE_UP；否则 WAIT。 */
        fun waitStep(inFlight: Boolean, waitedMs: Long): WaitStep = when {
            !inFlight -> WaitStep.GO
            // While in flight, a wait of 30 000 ms gives GIVE_UP and 29 999 ms gives WAIT.
            waitedMs >= WAIT_LIMIT_MS -> WaitStep.GIVE_UP
            else -> WaitStep.WAIT
        }

        const val POLL_MS = 500L
        const val WAIT_LIMIT_MS = 30_000L

        /** 登记超过此时长视为过期。 */
        const val STALE_MS = 90_000L
    }
}
