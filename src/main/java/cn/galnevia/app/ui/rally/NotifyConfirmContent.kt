/*
 * Renders the button that declines notifications and goes on with the consent submission. Its
 * click first hides the notification prompt and raises the no-notification hint flag. It then
 * calls rallyConsentSubmit with the shared consent, submitting, error, remember-choice and
 * conflict states, so whatever that submission writes lands in the caller's state holders.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.RallyConsentText
import kotlinx.coroutines.CoroutineScope

internal class NotifyConfirmContent(
    private val scope: CoroutineScope,
    private val rideId: String,
    private val onDone: (Boolean) -> Unit,
    private val askNotifyState: MutableState<Boolean>,
    private val noNotifyHintState: MutableState<Boolean>,
    private val consentState: MutableState<RallyConsentText?>,
    private val submittingState: MutableState<Boolean>,
    private val submitErrorState: MutableState<String?>,
    private val rememberChoiceState: MutableState<Boolean>,
    private val conflictState: MutableState<SharingConflict?>,
) {
    @Composable
    operator fun invoke() {
        // The handler is rebuilt only when scope, rideId or onDone change. The state holders are
        // not keys.
        val c: Function0<Unit> = remember(scope, rideId, onDone) { {
            askNotifyState.value = false
            noNotifyHintState.value = true
            rallyConsentSubmit(
                scope, consentState, submittingState, submitErrorState, rideId, onDone, rememberChoiceState, conflictState,
            )
        } }
        TextButton(onClick = c) { Text("暂不开启,继续") }
    }
}
