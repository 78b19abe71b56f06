/*
 * Turns a relay failure into a stage and reason pair, then reports that pair to Diag.
 */
package cn.galnevia.app.diag

/** relay 失败映射：按规则决定记为哪个阶段，按是否超时决定原因。 */
object DiagRelay {
    /** break=RELAY_AS_NAVI_START 时记为导航启动失败，否则记为路线规划失败。只影响返回值。 */
    fun event(timedOut: Boolean, rules: DiagRules = DiagRules()): Ev =
        Ev(
            stage = if (DiagBreak.RELAY_AS_NAVI_START in rules.broken) DiagStage.NAVI_START else DiagStage.ROUTE_PLAN,
            reason = if (timedOut) DiagReason.TIMEOUT else DiagReason.SDK_ERROR,
        )

    class Ev(val stage: DiagStage, val reason: DiagReason)

    /**
     * Always calls event with the default DiagRules(), so a true timedOut reports TIMEOUT and a
     * false one reports SDK_ERROR.
     */
    fun failed(timedOut: Boolean) { val e = event(timedOut); Diag.fail(e.stage, e.reason) }
}
