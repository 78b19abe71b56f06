/*
 * Submit, poll, cancel, sleep and clock hooks for a plan job; only cancel doesn't suspend.
 */
package cn.galnevia.app.data

class PlanJobIo(
    val submit: suspend (bodyJson: String) -> PlanJobReply,
    val poll: suspend (planId: String) -> PlanJobReply,
    val cancel: (planId: String) -> Unit,
    val sleep: suspend (afterSec: Double) -> Unit,
    val now: () -> Double,
)
