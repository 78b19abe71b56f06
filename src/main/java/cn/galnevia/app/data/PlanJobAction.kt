/*
 * Steps a plan job can take next: submit or poll after a delay, go synchronous, deliver, reject,
 * report a network error, or stop.
 */
package cn.galnevia.app.data

sealed interface PlanJobAction {

    data class Submit(val afterSec: Double) : PlanJobAction

    data class Poll(val jobId: String, val afterSec: Double) : PlanJobAction

    data object Reject : PlanJobAction

    data object FallbackSync : PlanJobAction

    data object Deliver : PlanJobAction

    data object NetworkError : PlanJobAction

    data class Stop(val message: String, val delete: String?) : PlanJobAction
}
