/*
 * Decides when the app speaks its own off-route line and its own background line, so neither
 * doubles up with the same line coming from the SDK callback. yawStarted schedules our off-route
 * line through later after a one-second grace. fireYaw then speaks it unless sdkLine or tripReset
 * cancelled it first. sdkLine records SDK lines and can drop one that repeats a line we already
 * spoke. Times from now drive the 10 s and 30 s dedup windows. Every entry point is @Synchronized
 * on the instance, so the scheduled callback and callers see the same state. Once sdkSaysYaw turns
 * true nothing here sets it back, so our own off-route line is not scheduled again.
 */
package cn.galnevia.app.navi.voice

class OwnLines(
    private val now: () -> Long,
    private val later: (delayMs: Long, block: () -> Unit) -> (() -> Unit),
    private val speak: (text: String) -> String,
    private val queued: (id: String) -> Boolean,
    private val unqueue: (id: String) -> Unit,
    private val gate: () -> String?,                    // 非 null = 门禁拦截,值是拦截原因(给日志用)
    private val log: (String) -> Unit = {},
) {
    companion object {
        const val YAW_LINE = "您已偏离路线,正在为您重新规划"
        const val DEDUP_MS = 10_000L
        /** 偏航开始后等 SDK 可能晚到的偏航句;没等到才念自家的。 */
        const val YAW_GRACE_MS = 1_000L
        const val BRAND_LINE = "野径持续为您导航"
        /** 切后台品牌句的去重窗口。 */
        const val BACKGROUND_REPEAT_MS = 30_000L

        /** 含“偏离”或“偏航”即视为 SDK 偏航句。 */
        fun isSdkYawLine(t: String): Boolean = "偏离" in t || "偏航" in t
    }

    // ── 偏航 ──
    private var ownYawAt: Long? = null
    private var ownYawId: String? = null
    private var ownYawPending: (() -> Unit)? = null   // 已排期还没念的那句,调用即取消
    private var pendingToken = 0                       // 作废已排期回调用的序号
    @Volatile
    var sdkSaysYaw = false   // 外置回调里出现过 SDK 偏航句后置 true
        private set
    private var sdkYawAt: Long? = null

    // ── 品牌 ──
    private var ownBrandAt: Long? = null
    private var sdkBrandAt: Long? = null

    // The window is half-open: with t 5_000 and win 10_000, 14_999 is inside and 15_000 is not; a
    // null t is never inside.
    private fun within(t: Long?, at: Long, win: Long) = t != null && at - t < win

    /** 偏航开始:门禁、去重都过了才排期,宽限期后念自家偏航句。 */
    @Synchronized
    fun yawStarted() {
        // The gate is checked before anything is recorded, so a blocked start leaves no dedup time
        // behind.
        gate()?.let { log("偏航:$it,我们不念"); return }
        val now = now()
        if (sdkSaysYaw) { log("偏航:外置回调里有 SDK 自己的偏航句,我们不念"); return }
        if (within(ownYawAt, now, DEDUP_MS)) { log("偏航:10 秒内念过,不重复"); return }
        if (within(sdkYawAt, now, DEDUP_MS)) { log("偏航:SDK 刚交来偏航句,我们不念"); return }
        if (ownYawPending != null) return  // 已排期,不重复排
        // ownYawAt is stamped when the line is scheduled, not when it is spoken, so the 10 s dedup
        // counts from the start of the grace period.
        ownYawAt = now
        // Each schedule gets a fresh token. cancelOwnYaw bumps pendingToken, so a callback that
        // still fires later sees a mismatch and does nothing.
        val tok = ++pendingToken
        ownYawPending = later(YAW_GRACE_MS) { fireYaw(tok) }   // 不立刻念,等 SDK 可能晚到的偏航句
    }

    @Synchronized
    private fun fireYaw(tok: Int) {
        if (tok != pendingToken || ownYawPending == null) return // 等待期间已被取消
        ownYawPending = null
        log("偏航开始 1000 ms 内 SDK 没交偏航句 → 我们念")
        // Keeps the id from speak so sdkLine and cancelOwnYaw can check the queue for this line
        // and take it out.
        ownYawId = speak(YAW_LINE)
    }

    /**
     * SDK 外置回调里推来的一句。返回 true = 放行,false = 丢弃。
     */
    @Synchronized
    fun sdkLine(text: String): Boolean {
        val now = now()
        // 品牌句:切后台时我们刚念过就丢弃
        if (text == BRAND_LINE) {
            // The SDK brand line is dropped within 10 s of our own, using DEDUP_MS and not the 30
            // s repeat window.
            if (within(ownBrandAt, now, DEDUP_MS)) {
                log("SDK 品牌句丢弃(切后台那句我们已念)")
                return false
            }
            sdkBrandAt = now
        }
        if (isSdkYawLine(text)) {
            sdkYawAt = now
            if (!sdkSaysYaw) {
                sdkSaysYaw = true
                log("外置回调里有偏航句「$text」→ 以 SDK 句为准,不再念我们自己的")
            }
            // 我们那句已念出去、不在队里了,就丢掉 SDK 这句
            if (within(ownYawAt, now, DEDUP_MS) && ownYawPending == null) {
                if (ownYawId != null && !queued(ownYawId!!)) { log("SDK 偏航句丢弃(我们那句刚念过)"); return false }
            }
            // This is reached when our line is still pending or queued, and cancelling it means
            // only the SDK line plays.
            cancelOwnYaw("SDK 交来了偏航句")
        }
        return true
    }

    /** 切后台时念一次品牌句;SDK 刚念过或我们 30 秒内念过则不念。 */
    @Synchronized
    fun appBackground() {
        gate()?.let { log("切后台:$it,我们不念"); return }
        val now = now()
        if (within(sdkBrandAt, now, DEDUP_MS)) { log("切后台:SDK 刚交来品牌句,我们不念"); return }
        if (within(ownBrandAt, now, BACKGROUND_REPEAT_MS)) { log("切后台:30 秒内说过,不重复"); return }
        ownBrandAt = now
        speak(BRAND_LINE)
    }

    /** 复位:撤掉我们的偏航句并清空所有时间记录。 */
    @Synchronized
    fun tripReset() {
        cancelOwnYaw(reason = null)
        ownYawAt = null; sdkYawAt = null
        ownBrandAt = null; sdkBrandAt = null
        ownYawId = null
    }

    /** 取消我们的偏航句(等待中的或队里还没播的)。 */
    private fun cancelOwnYaw(reason: String?) {
        var cancelled = false
        val pending = ownYawPending
        // Invoking the handle from later cancels the scheduled call, and bumping the token voids
        // it in case it fires anyway.
        if (pending != null) { pending.invoke(); ownYawPending = null; pendingToken++; cancelled = true }   // 作废已排期的回调
        ownYawId?.let { if (queued(it)) { unqueue(it); cancelled = true } }
        if (cancelled && reason != null) log("偏航:$reason,我们那句撤掉")
    }
}
