package cn.galnevia.app.navi

import kotlin.collections.toSet

/**
 * 说话权的账本(纯逻辑,无 Android 依赖)。
 *
 * 把"谁持权"集中起来,只在空↔非空边界动平台焦点:第一个 holder 进来时 [Port.request],
 * 最后一个 holder 离开时 [Port.abandon]。每个 holder 带一条 watchdog,到点后按 busy 判定续命或释放。
 */
class FocusBook(
    private val port: Port,
    private val timer: Timer,
) {
    /** 平台焦点的契约。 */
    interface Port {
        /** 空→非空的首权:拿平台焦点。 */
        fun request()

        /** 非空→空的末权:放焦点。 */
        fun abandon()
    }

    /** watchdog 计时契约。 */
    interface Timer {
        /** ms 后回调 fire。 */
        fun arm(h: SpeechFocus.Holder, ms: Long, fire: () -> Unit)

        /** 清 holder 的 arm。 */
        fun disarm(h: SpeechFocus.Holder)
    }

    /**
     * A LinkedHashSet keeps holders in acquire order for the snapshot. A holder that acquires
     * twice is counted once, so a single release frees it.
     */
    private val held = LinkedHashSet<SpeechFocus.Holder>()
    private val renewals = HashMap<SpeechFocus.Holder, Int>()

    /** holder 表快照。 */
    val holders: Set<SpeechFocus.Holder> get() = synchronized(this) { held.toSet() }

    /** acquire:无返回。已持有 = 纯续命(续命次数清零)。 */
    fun acquire(
        h: SpeechFocus.Holder,
        watchdogMs: Long,
        busy: () -> Boolean = { false },
    ) {
        val firstIn: Boolean
        synchronized(this) {
            firstIn = held.isEmpty()
            held.add(h)
            renewals[h] = 0
            // Calling request() inside the lock keeps a concurrent first acquire and last release
            // from running request and abandon out of order.
            if (firstIn) port.request()
        }
        armWatchdog(h, watchdogMs, busy)
    }

    /** release:末权非空→空时放焦点。未持有时为 no-op;disarm 无条件。 */
    fun release(h: SpeechFocus.Holder) {
        // The watchdog is cleared even when the holder is no longer held, so a leftover arm cannot
        // fire later.
        timer.disarm(h)
        synchronized(this) {
            renewals.remove(h)
            if (!held.remove(h)) return
            if (held.isEmpty()) port.abandon()
        }
    }

    /** watchdog 到点的续命决策:仍持有、仍忙且未达上限 → 续命重新武装;否则 release。 */
    private fun armWatchdog(
        h: SpeechFocus.Holder,
        ms: Long,
        busy: () -> Boolean,
    ) {
        timer.arm(h, ms) {
            val renewed: Boolean
            synchronized(this@FocusBook) {
                // The holder was released after this arm was set, so there is nothing to renew or
                // release.
                if (h !in held) return@arm
                val n = renewals[h] ?: 0
                // acquire resets the count to 0, so with MAX_RENEWALS = 6 a busy holder lasts at
                // most 7 × ms before it is released.
                renewed = busy() && n < MAX_RENEWALS
                if (renewed) renewals[h] = n + 1
            }
            if (renewed) {
                armWatchdog(h, ms, busy)
            } else {
                // The holder is idle or has reached the cap. If it was the last holder, this also
                // abandons focus.
                release(h)
            }
        }
    }

    private companion object {
        /** 单个 holder 最多可续命的轮数,超过后 watchdog 到点即 release。 */
        const val MAX_RENEWALS = 6
    }
}
