/*
 * Holds five Compose-observable fields for an invite send, and writing any field recomposes the
 * composables that read it.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Invite-send state, held in Compose snapshot state. */
class InviteSendState {
    var busy: Boolean by mutableStateOf(false)
    var unsupported: Boolean by mutableStateOf(false)
    /**
     * Both Int fields start as null, meaning no value is recorded yet.
     */
    var justSent: Int? by mutableStateOf(null)
    var pendingAtSend: Int? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
}
