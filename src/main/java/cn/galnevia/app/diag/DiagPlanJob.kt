/*
 * Maps plan-job end states and submit rejections to diagnostic reasons. Rejections reuse the
 * route-plan decision, so both flows classify rejections the same way.
 */
package cn.galnevia.app.diag

import cn.galnevia.app.data.PlanJobEnd

/**
 * 规划任务的原因判定纯函数，只判值。
 */
object DiagPlanJob {

    /**
     * 任务终态的原因：Deadline→TIMEOUT；Failed 中 code 为 "interrupted" 的→INTERRUPTED，
     * 其余→SERVER；NotFound→EXPIRED；Superseded 不记。
     */
    fun reason(end: PlanJobEnd, rules: DiagRules = DiagRules()): DiagReason? = when (end) {
        PlanJobEnd.Deadline -> if (rules.broken.contains(DiagBreak.PLAN_JOB_DEADLINE_AS_NETWORK)) DiagReason.NETWORK else DiagReason.TIMEOUT
        is PlanJobEnd.Failed -> if (end.code == "interrupted") DiagReason.INTERRUPTED else DiagReason.SERVER
        PlanJobEnd.NotFound -> DiagReason.EXPIRED
        PlanJobEnd.Superseded -> if (rules.broken.contains(DiagBreak.PLAN_JOB_REPORT_SUPERSEDED)) DiagReason.UNKNOWN else null
    }

    /** 提交被拒时的原因，与路线规划同一判定。 */
    fun reason(rejectStatus: Int, body: String, hadToken: Boolean): DiagReason? =
        DiagRoutePlan.reason(rejectStatus, body, hadToken)

}
