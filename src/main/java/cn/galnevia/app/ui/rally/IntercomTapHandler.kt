/*
 * Adapts the tap flow into a function object taking an IntercomAction, so it can be passed
 * wherever an (IntercomAction) -> Unit is expected.
 */
package cn.galnevia.app.ui.rally

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class IntercomTapHandler(
    private val ctx: android.content.Context,
    private val activity: android.app.Activity,
    private val gate: MutableState<IntercomGateRequest?>,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val ic: cn.galnevia.app.rally.intercom.RallyIntercom,
    private val rideId: String,
    private val pendingAsk: MutableState<PendingPermissionAsk?>,
) : (cn.galnevia.app.rally.intercom.IntercomAction) -> Unit {
    /**
     * Tap handler — hands the tapped action to the permission-gated tap flow.
     */
    override fun invoke(action: cn.galnevia.app.rally.intercom.IntercomAction) {
        // The gate and pendingAsk holders are passed by reference, not copied, so tap and any
        // composable reading them share the same state.
        tap(ctx, activity, gate, permLauncher, ic, rideId, pendingAsk, action)
    }
}
