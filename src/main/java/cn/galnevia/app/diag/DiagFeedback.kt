/*
 * Chooses which failure diagnostics may go along with a user's feedback submission. `failures`
 * builds the list in stages: consent gate, merge of uploaded recent rows, failure-only filter,
 * account scope, age window, newest-first sort and the cap. `showToggle` and `payload` both rerun
 * `failures` with the same inputs, so the toggle shows exactly when an enabled payload would be
 * non-null. Each DiagBreak flag in rules.broken turns off one stage.
 */
package cn.galnevia.app.diag

import kotlinx.serialization.json.JsonArray

// DiagFeedback.kt — “把错误日志随本次反馈一起发” 的纯门控。
// 条件：mayUpload 闸、只附失败（ok==false）、账号中立、时间窗、条数上限。纯函数、无副作用。

object DiagFeedback {
    /**
     * The cap applies after sorting, so with the default newest-first order only the 30 most
     * recent failures survive.
     */
    const val MAX = 30 // 随反馈附带的事件条数上限

    /** 能随反馈附带的失败事件：mayUpload 闸 + 补入已上传（state==1）且不在本地缓冲的 recent 行 + 只附失败 + 账号中立 + 时间窗 + 上限。
     * 时间窗 = filter { it.at >= now - rules.maxAgeMs }。
     * 默认最新优先。 */
    fun failures(events: List<DiagEventRecord>, recent: List<DiagRecentRow>, currentAccount: String?, agreedRev: Int, now: Long, rules: DiagRules = DiagRules()): List<DiagEventRecord> {
        val broken = rules.broken
        // A refused gate returns an empty list, so `showToggle` hides the toggle and `payload`
        // returns null.
        if (!broken.contains(DiagBreak.FEEDBACK_NO_CONSENT_GATE) && !DiagCore.mayUpload(agreedRev, rules)) return emptyList()
        // Recent rows whose id is already buffered locally are skipped, so an event never appears
        // twice.
        val local = events.map { it.id }.toHashSet()
        // recent 里 state==1（已上传）且不在本地缓冲的，补成 DiagEventRecord。
        // FEEDBACK_NO_UPLOADED：跳过补集。
        val uploaded = if (broken.contains(DiagBreak.FEEDBACK_NO_UPLOADED)) emptyList() else recent
            .filter { it.state == 1 && !local.contains(it.id) }
            .map { DiagEventRecord(it.id, it.at, it.stage, it.ok, it.reason, it.durMs, it.screen, it.count, it.rid, it.account, true) }
        // The account filter keeps account-neutral events (empty account) and events of the
        // current account; a null currentAccount keeps only neutral ones. For the age window, with
        // now=1000 and maxAgeMs=300, events with at>=700 are kept.
        val merged = events + uploaded
        // FEEDBACK_INCLUDE_OK：不过滤成功事件。
        val okFiltered = if (broken.contains(DiagBreak.FEEDBACK_INCLUDE_OK)) merged else merged.filter { !it.ok }
        // FEEDBACK_ALL_ACCOUNTS：不做账号过滤，他号事件也会带上。
        val accountScoped = if (broken.contains(DiagBreak.FEEDBACK_ALL_ACCOUNTS)) okFiltered else { val acct = currentAccount ?: ""; okFiltered.filter { it.account.isEmpty() || it.account == acct } }
        // FEEDBACK_NO_AGE：去掉时间窗，旧失败也被发出。
        val aged = if (broken.contains(DiagBreak.FEEDBACK_NO_AGE)) accountScoped else accountScoped.filter { it.at >= now - rules.maxAgeMs }
        // FEEDBACK_OLDEST_FIRST：顺序反为最老优先，截断时丢掉的是最新的。
        val sorted = if (broken.contains(DiagBreak.FEEDBACK_OLDEST_FIRST)) aged.sortedBy { it.at } else aged.sortedByDescending { it.at }
        // FEEDBACK_NO_CAP：不截回 MAX。
        return if (broken.contains(DiagBreak.FEEDBACK_NO_CAP)) sorted else sorted.take(MAX)
    }

    /** 是否显示随行开关：[failures] 非空时显示。 */
    fun showToggle(events: List<DiagEventRecord>, recent: List<DiagRecentRow>, currentAccount: String?, agreedRev: Int, now: Long, rules: DiagRules = DiagRules()): Boolean {
        // FEEDBACK_SHOW_ALWAYS：开关恒显示。
        if (rules.broken.contains(DiagBreak.FEEDBACK_SHOW_ALWAYS)) return true
        // This runs the whole pipeline rather than a cheaper check, so the toggle can never show
        // for a payload that would come out empty.
        return failures(events, recent, currentAccount, agreedRev, now, rules).isNotEmpty()
    }

    /** 随本次反馈附带：仅随行开关 [on] 开时。null=不附。
     *  [failures] 为空时也返回 null。 */
    fun payload(on: Boolean, events: List<DiagEventRecord>, recent: List<DiagRecentRow>, currentAccount: String?, agreedRev: Int, now: Long, rules: DiagRules = DiagRules()): JsonArray? {
        // FEEDBACK_IGNORE_SWITCH：开关关闭仍发送。
        if (!on && !rules.broken.contains(DiagBreak.FEEDBACK_IGNORE_SWITCH)) return null
        val f = failures(events, recent, currentAccount, agreedRev, now, rules)
        // Each event is turned into its wire form through DiagCore.wireEvent, keeping the sorted,
        // capped order.
        return if (f.isEmpty()) null else JsonArray(f.map { DiagCore.wireEvent(it, rules) })
    }
}
