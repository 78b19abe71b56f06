package cn.galnevia.app.rally.intercom

/**
 * 令牌续签策略。
 *
 * - 续签时机:`renewDelay = ttl > 120 ? ttl − 60 : ttl × 0.5`,下限 10。
 * - 失败重试:`[5, 10, 20]` 秒封顶;剩余 ≤ 2 秒不再重试。
 * - `expiresAtMs` 存在时以之反推 `ttl = (expiresAt − serverNow) / 1000`;无效时用 fallback。
 */
object IntercomTokenPolicy {
    const val DEFAULT_TTL: Double = 600.0
    const val LEAD: Double = 60.0
    const val MIN_GAP: Double = 20.0

    val RETRY_STEPS: List<Double> = listOf(5.0, 10.0, 20.0)

    /** 反推的 ttl 无效或不在 30..3600 秒内 → 退化用 [fallback]。 */
    fun ttl(expiresAtMs: Long?, serverNowMs: Long, fallback: Double = DEFAULT_TTL): Double {
        if (expiresAtMs != null) {
            // For example, 600000 ms ahead gives 600 s. 20000 ms gives 20 s, which is under 30, so
            // fallback applies.
            val delta = (expiresAtMs - serverNowMs) / 1000.0
            // 非有限值或超出合理区间(含负值)一律视为无效。
            if (!delta.isInfinite() && !delta.isNaN() && delta in 30.0..(60 * 60.0)) return delta
        }
        return fallback
    }

    /** ttl > 120 时提前 60 秒续签,否则在一半处续签;下限 10 秒。 */
    fun renewDelay(ttl: Double): Double = maxOf(10.0, if (ttl > 120.0) ttl - LEAD else ttl * 0.5)

    /** 第 [attempt] 次失败后隔多久重试;剩余 ≤ 2 秒返回 null(不再试)。 */
    fun retryDelay(attempt: Int, remaining: Double): Double? {
        if (remaining <= 2.0) return null
        // Attempt is clamped: a negative attempt uses 5 s, and 3 or above stays at 20 s.
        val step = RETRY_STEPS[attempt.coerceAtLeast(0).coerceAtMost(RETRY_STEPS.size - 1)]
        // Keeps 1 s before expiry. For example, 8 s remaining on attempt 1 gives 7 s.
        return minOf(step, remaining - 1)
    }
}
