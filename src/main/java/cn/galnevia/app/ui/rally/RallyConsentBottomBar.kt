/*
 * Draws the consent screen's bottom bar: an optional error line above a decline button and a
 * submit button that works through the permission steps before sending consent. All screen state
 * arrives as MutableState holders shared with the caller. The bar reads submitting and submitError
 * to render, and writes submitError, submitting and askNotify itself. Declining goes straight to
 * onDone(false), while accepting goes through rallyConsentSubmit with the consent, remember-choice
 * and conflict holders passed along.
 */
package cn.galnevia.app.ui.rally

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

// Bottom bar: inline submit error, "暂不开启" (onDone(false)) and
// "开启位置共享" (submit).
internal class RallyConsentBottomBar(
    private val rideId: String,
    private val onDone: (Boolean) -> Unit,
    private val ctx: Context,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val consent: MutableState<RallyConsentText?>,
    private val submitting: MutableState<Boolean>,
    private val submitError: MutableState<String?>,
    private val rememberChoice: MutableState<Boolean>,
    private val askNotify: MutableState<Boolean>,
    private val conflict: MutableState<SharingConflict?>,
    private val canSubmit: Boolean,
) {
    /**
     * State is read on each recomposition, so changes to submitting or submitError redraw the
     * label, the error and the enabled flag; canSubmit is fixed for the life of this instance.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shown only while submitError is non-null; each submit click clears it first, so a
            // stale message disappears before the next attempt.
            submitError.value?.let {
                Text(it, color = AppColors.danger, fontSize = 13.sp)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Declining neither checks nor requests any permission.
                WildSecondaryButton(
                    text = "暂不开启",
                    onClick = { onDone(false) },
                    modifier = Modifier.weight(1f),
                )
                val submitLabel = if (submitting.value) "正在开启…" else "开启位置共享"
                WildPrimaryButton(
                    text = submitLabel,
                    onClick = {
                        submitError.value = null
                        // Location permission first, then notification permission, then submit.
                        if (hasLocationPermission(ctx)) {
                            // With location already granted, a needed notification permission is
                            // only flagged through askNotify here; nothing is submitted on this
                            // path.
                            if (needsNotificationPermission(ctx)) {
                                askNotify.value = true
                            } else {
                                rallyConsentSubmit(
                                    scope,
                                    consent,
                                    submitting,
                                    submitError,
                                    rideId,
                                    onDone,
                                    rememberChoice,
                                    conflict,
                                )
                            }
                        } else {
                            // Setting submitting before the permission dialog disables the submit
                            // button and switches its label, so repeated taps cannot launch the
                            // request again while it is pending.
                            submitting.value = true
                            permLauncher.launch(neededPermissions())
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = canSubmit && !submitting.value,
                )
            }
        }
    }
}
