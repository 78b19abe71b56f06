package cn.galnevia.app.diag

import cn.galnevia.app.navi.ExitMark
import cn.galnevia.app.navi.NaviResumeRules
import cn.galnevia.app.navi.NaviResumeSeed

/**
 * 导航被杀的**归因**：进程怎么死的该挂什么原因，以及冷启动补记用的时刻。
 * "是否由用户结束"由 `NaviResumeRules.endedByUser` 给出，这里只读它的结论，不重判。
 *
 * [DiagRules.broken] 里 KILLED_REPORT_USER 一开，用户触发的退出也记杀；
 * KILLED_AT_NOW 一开，补记时刻直接取 now。
 */
object DiagNaviKilled {

    // ExitInfo reason 常量，取值与 ApplicationExitInfo 的 REASON_* 一致。
    private const val EXIT_SELF = 1          // 进程自行退出
    private const val CRASH = 4
    private const val CRASH_NATIVE = 5
    private const val LOW_MEMORY = 3
    private const val ANR = 6
    private const val USER_REQUESTED = 10
    private const val USER_STOPPED = 11

    /** 被杀该挂什么原因；null = 不入 KILLED（用户结束的退出）。 */
    fun reason(
        seed: NaviResumeSeed,
        exit: ExitMark?,
        rules: DiagRules = DiagRules(),
    ): DiagReason? {
        // exit 早于本次 seed.savedAt = 上次会话的残留，归因只用本次会话的
        val live = exit?.takeIf { it.atMs >= seed.savedAtMs }
        // 用户自己结束的不记杀——先读 endedByUser 的结论，再用 ExitInfo 二重保险
        if (!rules.broken.contains(DiagBreak.KILLED_REPORT_USER)) {
            // endedByUser receives the raw exit rather than the filtered one, so its own rule
            // decides about a stale exit. The reason check on the next line only trusts this
            // session's exit.
            if (NaviResumeRules.endedByUser(seed, exit)) return null
            if (live?.reason == USER_REQUESTED || live?.reason == USER_STOPPED) return null
        }
        return when (live?.reason) {
            // Null covers both a missing exit record and one older than savedAtMs, so a stale exit
            // is reported as an abnormal exit.
            null -> DiagReason.ABNORMAL_EXIT       // 无本次会话的退出记录
            LOW_MEMORY -> DiagReason.MEMORY
            CRASH, CRASH_NATIVE, ANR, EXIT_SELF -> DiagReason.ABNORMAL_EXIT
            else -> DiagReason.OS_KILLED
        }
    }

    /** 冷启动补记的一条 KILLED 记录 */
    class Late(val atMs: Long, val account: String, val reason: DiagReason)

    /**
     * 冷启动补记：[seed] 非 null（有残留）、不是同进程残留、且 [reason] 能挂上才返回记录。
     * atMs 取最后心跳（aliveAt 与 savedAt 取大者），且不晚于 [nowMs]；无心跳时取 [nowMs]。
     */
    fun late(
        seed: NaviResumeSeed?,
        exit: ExitMark?,
        sameProcess: Boolean,
        nowMs: Long,
        rules: DiagRules = DiagRules(),
    ): Late? {
        seed ?: return null
        /**
         * A leftover from the same process is not a kill, so no record is made.
         */
        if (sameProcess && !rules.broken.contains(DiagBreak.KILLED_SAME_PROCESS)) return null
        val reason = reason(seed, exit, rules) ?: return null
        /**
         * The latest heartbeat is the anchor. For example, aliveAt 5000 and savedAt 3000 give
         * 5000; it is then capped at nowMs so the record never lands in the future.
         */
        val anchor = maxOf(seed.aliveAtMs, seed.savedAtMs)
        val atMs = if (rules.broken.contains(DiagBreak.KILLED_AT_NOW)) nowMs
        else if (anchor > 0) minOf(anchor, nowMs) else nowMs
        return Late(atMs, seed.owner, reason)
    }
}
