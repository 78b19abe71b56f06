/*
 * Shows the highlighted, brand-accented retry pill; tapping it sends START through the same tap
 * call IntercomTapHandler makes, with identical arguments.
 */
package cn.galnevia.app.ui.rally

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.ui.theme.AppColors

/** Retry pill — runs the tap flow again with START. */
internal class RetryIntercomPill(
    private val ctx: android.content.Context,
    private val activity: android.app.Activity,
    private val ic: cn.galnevia.app.rally.intercom.RallyIntercom,
    private val rideId: String,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val gate: MutableState<IntercomGateRequest?>,
    private val pendingAsk: MutableState<PendingPermissionAsk?>,
) {
    @Composable
    operator fun invoke() {
        // gate and pendingAsk are not remember keys, so the lambda keeps the holder objects it
        // first captured; new MutableState instances reach it only after another key changes.
        val retry = remember(ctx, activity, ic, rideId, permLauncher) {
            {
                tap(ctx, activity, gate, permLauncher, ic, rideId, pendingAsk,
                    cn.galnevia.app.rally.intercom.IntercomAction.START)
            }
        }
        IntercomPill(
            label = "重试",
            onClick = retry,
            accent = AppColors.brand,
            highlight = true,
        )
    }
}
