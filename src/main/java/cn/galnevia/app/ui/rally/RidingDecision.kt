/*
 * Two closed cases: Arrive holds a millisecond deadline, Transfer a nickname and an optional
 * expiry.
 */
package cn.galnevia.app.ui.rally

sealed interface RidingDecision {
    data class Arrive(val deadlineMs: Long) : RidingDecision
    data class Transfer(val fromNickname: String, val expiresAt: String?) : RidingDecision
}
