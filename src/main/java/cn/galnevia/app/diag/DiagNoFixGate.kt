/*
 * Tracks one pending no-fix wait with two atomic flags. armed marks that a wait is in progress,
 * and reported blocks any new wait once a report has passed the gate.
 */
package cn.galnevia.app.diag

import java.util.concurrent.atomic.AtomicBoolean

/**
 * no_fix 的状态机：它只决定"该不该记这笔"，不发——真发由调用点在闸放行后自发。
 * [request] 挂起等待，[fix] 解除，[expire] 到期且仍在前台时放行一次上报。
 */
class DiagNoFixGate(private val rules: DiagRules = DiagRules()) {

    private val armed = AtomicBoolean(false)
    private val reported = AtomicBoolean(false)

    /** 挂起等待；已上报过或已在等待时返 false。 */
    fun request(): Boolean {
        if (!rules.broken.contains(DiagBreak.NO_FIX_REARM_AFTER_REPORT) && reported.get()) return false
        if (rules.broken.contains(DiagBreak.NO_FIX_REARM_WHILE_ARMED)) {
            armed.set(true)
            return true
        }
        return armed.compareAndSet(false, true)
    }

    /** 等待中收到修复：解除等待，返回是否真的解除了。 */
    fun fix(): Boolean =
        !rules.broken.contains(DiagBreak.NO_FIX_FIX_IGNORED) && armed.compareAndSet(true, false)

    /** 等待到期：总是解除等待；仅在仍前台时返 true（本次该报一笔），并标记已上报。 */
    fun expire(foreground: Boolean): Boolean {
        // The compareAndSet runs first, so the wait is cleared even in the background.
        // expire(false) while armed returns false and leaves reported unset, so a later request
        // can arm again.
        val report = armed.compareAndSet(true, false) && foreground
        if (report) reported.set(true)
        return report
    }
}
