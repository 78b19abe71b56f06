/*
 * Inputs that drive the intercom flow: the start tap, availability changes, join success or
 * failure, connection loss and recovery, and leaving with a reason.
 */
package cn.galnevia.app.rally.intercom

sealed class IntercomEvent {
    data object StartTapped : IntercomEvent()
    data class Availability(val state: IntercomState) : IntercomEvent()
    data object Joined : IntercomEvent()
    data class Failed(val message: String) : IntercomEvent()
    data object ConnectionLost : IntercomEvent()
    data object ConnectionBack : IntercomEvent()
    data class Left(val reason: IntercomLeaveReason) : IntercomEvent()
}
