/*
 * Internal value record holding an IntercomAction, two microphone flags and a millisecond
 * timestamp.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.rally.intercom.IntercomAction

internal data class PendingPermissionAsk(
    val action: IntercomAction,
    val micAsked: Boolean,
    val micRationaleBefore: Boolean,
    val sentAtMs: Long,
)
