/*
 * Runs a circuit breaker for cloud voice calls. A counted failure opens it for a cooling period. A
 * timely success or an explicit reset closes it, and settle closes one whose period has lapsed.
 * Whether it is open is always worked out by CloudFallback.breakerOpen from trippedAt, the
 * caller's now and restoredAt. CloudFallback.tripCounts turns failures of requests issued before
 * the last restore, reset or good result into STALE. The probing flag lets one probe hold the
 * right to try until probeDone clears it.
 */
package cn.galnevia.app.navi.voice

class CloudBreaker {
    /** 一次失败的处理结果:OPENED = 新打开,EXTENDED = 已打开、延长冷静期,STALE = 不算新故障。 */
    enum class Trip { OPENED, EXTENDED, STALE }

    /** 上次跳闸时刻,0 = 未跳闸 */
    var trippedAt = 0L
        private set
    /** 上次好结果。早于它发出的请求失败不算新故障。 */
    var goodAt = 0L
        private set
    /** 上次复位。早于它发出的请求失败不算新故障。 */
    var resetAt = 0L
        private set
    /** 有探针在飞,同一时刻只放一个。 */
    var probing = false
        private set

    fun isOpen(now: Long, restoredAt: Long): Boolean = CloudFallback.breakerOpen(trippedAt, now, restoredAt)

    /**
     * 一次云调用失败。发出晚于恢复、复位和上次好结果才算数;
     * 已打开的延长冷静期,否则打开。
     */
    fun trip(issuedAt: Long, now: Long, restoredAt: Long): Trip {
        if (!CloudFallback.tripCounts(issuedAt, restoredAt, resetAt, goodAt)) return Trip.STALE
        val wasOpen = isOpen(now, restoredAt)
        // Each counted failure moves trippedAt to now, so an open breaker's 90 s window restarts
        // from this failure instead of adding to the old one.
        trippedAt = now
        return if (wasOpen) Trip.EXTENDED else Trip.OPENED
    }

    /** 成功且没超时:记下好结果并合闸。返回合闸前是否打开。 */
    fun result(ok: Boolean, latencyMs: Long, timeoutMs: Long, now: Long, restoredAt: Long): Boolean {
        if (!CloudFallback.provesOnline(ok, latencyMs, timeoutMs)) return false
        // From here on, failures of requests issued at or before this now compare as not later
        // than goodAt and come back STALE.
        goodAt = now
        val wasOpen = isOpen(now, restoredAt)
        trippedAt = 0L
        return wasOpen
    }

    /** 跳过闸、现在已不再打开的合上。true = 刚合上。 */
    fun settle(now: Long, restoredAt: Long): Boolean {
        // Returns false for a breaker that never tripped and for one still open; it only clears a
        // trip whose window has lapsed or that a restore has superseded.
        if (trippedAt == 0L || isOpen(now, restoredAt)) return false
        trippedAt = 0L
        return true
    }

    /** 复位:合闸并记下复位时刻。返回复位前是否打开。 */
    fun reset(now: Long, restoredAt: Long): Boolean {
        val was = isOpen(now, restoredAt)
        trippedAt = 0L
        resetAt = now
        return was
    }

    /** 抢试探权:抢到 true,已有探针在飞 false。 */
    fun takeProbe(): Boolean {
        if (probing) return false
        probing = true
        return true
    }

    /** 探针结束,放开试探权。 */
    fun probeDone() {
        probing = false
    }
}
