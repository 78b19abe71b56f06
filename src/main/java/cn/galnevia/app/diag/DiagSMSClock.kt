package cn.galnevia.app.diag

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers when an SMS code was last sent for each purpose, and classifies a failed code check as
 * expired, wrong or unknown.
 */
object DiagSMSClock {
    const val CODE_TTL_MS: Long = 10 * 60_000

    enum class Purpose { LOGIN, BIND }
    private val sentAt = ConcurrentHashMap<Purpose, Long>()

    fun sent(p: Purpose, atMs: Long = System.currentTimeMillis()) { sentAt[p] = atMs }
    fun lastSent(p: Purpose): Long? = sentAt[p]
    internal fun resetForTest() = sentAt.clear()

    /**
     * Only a gap of more than 600_000 ms counts as expired: a code sent at 0 and checked at
     * 600_001 gives CODE_EXPIRED, while one checked at 600_000 gives CODE_WRONG.
     */
    fun reason(sentAtMs: Long?, nowMs: Long, rules: DiagRules = DiagRules()): DiagReason = when {
        sentAtMs == null -> DiagReason.UNKNOWN
        DiagBreak.SMS_EXPIRED_AS_WRONG in rules.broken -> DiagReason.CODE_WRONG
        nowMs - sentAtMs > CODE_TTL_MS -> DiagReason.CODE_EXPIRED
        else -> DiagReason.CODE_WRONG
    }
}
