/*
 * Holds a stage result as Ok or as Fail with a reason. Fail compares by reason alone, and record
 * sends the result to Diag as ok or fail.
 */
package cn.galnevia.app.diag

/** 一个阶段的业务结果：成功，或带原因的失败。 */
sealed class DiagOutcome {
    object Ok : DiagOutcome()
    class Fail(val reason: DiagReason) : DiagOutcome() {
        override fun equals(other: Any?) = other is Fail && other.reason == reason
        override fun hashCode() = reason.hashCode()
        override fun toString() = "Fail(${reason.wire})"
    }

    /** 把结果记入 Diag：Ok 记成功，Fail 连同原因与 rid 记失败。 */
    fun record(stage: DiagStage, rid: DiagRequestID? = null) = when (this) {
        Ok -> Diag.ok(stage)
        is Fail -> Diag.fail(stage, reason, rid = rid)
    }
}
