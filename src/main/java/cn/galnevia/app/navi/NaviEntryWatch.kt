/*
 * Times one navigation-page launch against an active foreground clock, moving a single phase from
 * AWAITING through SHOWN and UP to GONE as the caller reports lifecycle events. Timestamps come in
 * as wall-clock ms and are turned into active time by activeMs, which subtracts every paused
 * stretch between background and foreground, so deadlines and gaps count only foreground time. A
 * guide callback that arrives after page creation but before shown is held and paired with the
 * page when shown fires. Once the phase is GONE, every event method returns None. launchStep is a
 * separate pure decision on whether to launch at all.
 */
package cn.galnevia.app.navi

import java.util.Locale

/**
 * 导航页起页的时序看守:只量"从发令到导航页看得见、再到引导回调"各花了多久,
 * 结果以 [Verdict] 交给调用方。
 *
 * - 总超时只按活前台时间累计:[background] 起倒计时暂停,[foreground] 后接着数。
 * - 超时/中断一律只报账,本类不自己重试。
 */
class NaviEntryWatch {

    enum class Host { RESUMED, NOT_RESUMED, DESTROYED }
    enum class LaunchStep { LAUNCH, WAIT, ABORT }
    /**
     * AWAITING moves to SHOWN, or straight to UP when a guide was held; SHOWN moves to UP on
     * guide; fail, cancel and closed end in GONE.
     */
    enum class Phase { AWAITING, SHOWN, UP, GONE }

    /**
     * atMs is active time, not wall clock.
     */
    data class Guide(val callback: String, val atMs: Long)

    sealed interface Verdict {
        /** 静默 */
        data object None : Verdict
        /** 页看得见了;引导回调若已先到,[up] 带着它 */
        data class Shown(val atMs: Long, val up: Guide?) : Verdict
        /**
         * sinceShownMs is the guide's active time minus shownAtMs: shown at 2000 and guide at 3500
         * gives 1500.
         */
        data class Up(val guide: Guide, val sinceShownMs: Long) : Verdict
        /** 看得见之后这一程结束、没等到引导回调:不扣 */
        data class ClosedUnconfirmed(val note: String) : Verdict
        data class Fail(val reason: String) : Verdict
        data class Waiting(val note: String) : Verdict
        data class Abandon(val reason: String) : Verdict
    }

    var phase = Phase.AWAITING
        private set
    var pageCreated = false
        private set
    var failed = false
        private set
    /** 页看得见过一次 */
    var shownFired = false
        private set
    /**
     * Set together with the move into UP, whether that happens through shown or through guide.
     */
    var confirmsTrip = false
        private set
    var paused = false
        private set

    private var earlyGuide: Guide? = null
    /**
     * Sum of finished pauses in wall ms; e.g. paused from 1000 to 4000, then at 6000 activeMs
     * gives 3000.
     */
    private var pausedTotalMs = 0L
    private var shownAtMs = -1L
    private var pausedAtMs = -1L
    /**
     * Highest active time seen by check; pendingChecks drops thresholds at or below it, and the
     * starting -1 keeps all three.
     */
    private var checkedUpToMs = -1L

    /** [tMs] 扣掉所有暂停时段(含正在进行的那段)后的活前台时间 */
    fun activeMs(tMs: Long): Long = tMs - pausedTotalMs - if (paused) tMs - pausedAtMs else 0L

    /** 还在等页或等引导回调 */
    val wantsGuide: Boolean get() = phase == Phase.AWAITING || phase == Phase.SHOWN

    /** 此刻到来的引导回调还会被记下 */
    val needsGuide: Boolean get() = phase == Phase.AWAITING && earlyGuide == null || phase == Phase.SHOWN

    /**
     * Only counts before shown; until it is set, guide callbacks are dropped.
     */
    fun created(): Verdict {
        if (phase == Phase.AWAITING) pageCreated = true
        return Verdict.None
    }

    fun shown(tMs: Long): Verdict {
        if (phase != Phase.AWAITING) return Verdict.None
        val t = activeMs(tMs)
        shownAtMs = t
        shownFired = true
        val g = earlyGuide
        if (g != null) {
            phase = Phase.UP
            confirmsTrip = true
        } else {
            phase = Phase.SHOWN
        }
        return Verdict.Shown(t, g)
    }

    fun guide(callback: String, tMs: Long): Verdict {
        when (phase) {
            Phase.AWAITING -> {
                // 页已建、回调先于看得见到达:先攒着,等 shown 配对;页还没建时的回调不算
                if (pageCreated && earlyGuide == null) earlyGuide = Guide(callback, activeMs(tMs))
                return Verdict.None
            }
            Phase.SHOWN -> {
                phase = Phase.UP
                confirmsTrip = true
                val t = activeMs(tMs)
                return Verdict.Up(Guide(callback, t), t - shownAtMs)
            }
            else -> return Verdict.None
        }
    }

    fun check(tMs: Long): Verdict {
        val t = activeMs(tMs)
        if (t > checkedUpToMs) checkedUpToMs = t
        return when (phase) {
            Phase.AWAITING -> {
                // At active 10,000 this fails and ends in GONE; at 6,000 it only reports Waiting.
                if (t >= DEADLINE_MS) {
                    fail("+${secs(t)}s 导航页一直没看得见(${pageText()})")
                } else {
                    Verdict.Waiting("+${secs(t)}s 导航页还没看得见(${pageText()}" +
                        if (paused) ",倒计时暂停中)" else ")")
                }
            }
            Phase.SHOWN -> Verdict.Waiting("+${secs(t)}s 已看得见、还没等到引导回调(不扣)")
            else -> Verdict.None
        }
    }

    fun background(tMs: Long): Verdict {
        // A second background keeps the first pause start.
        if (paused) return Verdict.None
        paused = true
        pausedAtMs = tMs
        return if (phase == Phase.AWAITING) {
            Verdict.Waiting("+${secs(activeMs(tMs))}s 没有一页在前台(切走 / 两页交接中)→ 倒计时暂停(${pageText()})")
        } else Verdict.None
    }

    fun foreground(tMs: Long): Verdict {
        if (!paused) return Verdict.None
        // Pause length in wall ms, folded into pausedTotalMs so later activeMs calls subtract it.
        val gap = tMs - pausedAtMs
        pausedTotalMs += gap
        paused = false
        pausedAtMs = -1L
        val t = activeMs(tMs)
        return if (phase == Phase.AWAITING) {
            Verdict.Waiting("离开 ${secs(gap)}s 后回前台 → 倒计时从 +${secs(t)}s 接着数(还剩 ${secs(DEADLINE_MS - t)}s)")
        } else Verdict.None
    }

    /** 还没量过的各检查档位,离现在还差多少活前台 ms(已过的记 0) */
    fun pendingChecks(tMs: Long): List<Long> {
        val t = activeMs(tMs)
        // With checks already done up to 3,000 and now at active 4,200, this yields [1800, 5800].
        return CHECKS_MS.filter { it > checkedUpToMs }.map { (it - t).coerceAtLeast(0) }
    }

    /** 引导视图没建出来:还在等页时记失败 */
    fun mountFailed(tMs: Long): Verdict =
        if (phase == Phase.AWAITING) fail("+${secs(activeMs(tMs))}s 百度引导视图拿不到(guide.onCreate 返回 null)") else Verdict.None

    fun closed(tMs: Long): Verdict {
        return when (phase) {
            Phase.AWAITING -> fail("+${secs(activeMs(tMs))}s 导航页还没看得见这一程就结束了")
            Phase.SHOWN -> {
                phase = Phase.GONE
                Verdict.ClosedUnconfirmed("+${secs(activeMs(tMs))}s 看得见之后这一程结束了,没等到引导回调 → 不扣")
            }
            // Confirmed trip: closing is silent.
            Phase.UP -> { phase = Phase.GONE; Verdict.None }
            Phase.GONE -> Verdict.None
        }
    }

    /** 等页期间取消:收尾并记为放弃 */
    fun cancel(tMs: Long): Verdict {
        // Abandon still sets failed, as fail does.
        if (phase != Phase.AWAITING) return Verdict.None
        phase = Phase.GONE
        failed = true
        return Verdict.Abandon("+${secs(activeMs(tMs))}s 起页后、看得见之前取消了")
    }

    private fun fail(reason: String): Verdict {
        phase = Phase.GONE
        failed = true
        return Verdict.Fail(reason)
    }

    private fun pageText() = if (pageCreated) "页已建,没走到 onResume" else "页还没建"

    companion object {
        /** 导航页看得见的总超时(活前台 ms) */
        const val DEADLINE_MS = 10_000L

        /** 定时检查的档位(活前台 ms) */
        val CHECKS_MS = longArrayOf(3_000, 6_000, 10_000)

        /** 失败时给用户看的提示 */
        const val FAIL_TEXT = "导航页没能打开,请返回重试"

        /** 按宿主页状态与是否已取消,决定这一拍发令、等待还是放弃 */
        fun launchStep(host: Host, cancelled: Boolean): LaunchStep = when {
            // Cancellation and a destroyed host win over RESUMED.
            cancelled || host == Host.DESTROYED -> LaunchStep.ABORT
            host == Host.RESUMED -> LaunchStep.LAUNCH
            else -> LaunchStep.WAIT
        }

        /**
         * Locale.ROOT keeps a dot separator: 4200 becomes "4.2".
         */
        fun secs(ms: Long): String = String.format(Locale.ROOT, "%.1f", ms / 1000.0)
    }
}
