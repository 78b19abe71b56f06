/*
 * Ways a plan job can end unsuccessfully; only a failure carries a code.
 */
package cn.galnevia.app.data

sealed interface PlanJobEnd {

    data class Failed(val code: String?) : PlanJobEnd

    data object NotFound : PlanJobEnd

    data object Deadline : PlanJobEnd

    data object Superseded : PlanJobEnd
}
