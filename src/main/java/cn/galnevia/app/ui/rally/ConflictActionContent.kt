/*
 * Renders the single action button of the sharing-conflict dialog from a SharingConflict and the
 * dialog's MutableState holders, which the caller owns and this class only writes through. When
 * the conflict has a ride id, the click passes that id and every state holder to preemptAndSubmit.
 * When it has none, the click only sets conflictState to null.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.RallyConsentText
import kotlinx.coroutines.CoroutineScope

/** Button of the sharing-conflict dialog: moves sharing over from the other ride when the conflict names one, otherwise only closes the dialog. */
internal class ConflictActionContent(
    private val sharingConflict: SharingConflict,
    private val scope: CoroutineScope,
    private val rideId: String,
    private val onDone: (Boolean) -> Unit,
    private val conflictState: MutableState<SharingConflict?>,
    private val submittingState: MutableState<Boolean>,
    private val submitErrorState: MutableState<String?>,
    private val consentState: MutableState<RallyConsentText?>,
    private val rememberChoiceState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    if (sharingConflict.rideId != null) {
      // Keyed on scope, rideId, onDone and the conflict, so a new conflict or ride rebuilds the
      // click handler instead of keeping a stale ride id.
      val c: Function0<Unit> = remember(scope, rideId, onDone, sharingConflict) { {
        preemptAndSubmit(
            scope, conflictState, submittingState, submitErrorState, consentState, rideId, onDone,
            rememberChoiceState, sharingConflict.rideId,
        )
      } }
      TextButton(onClick = c) { Text("改为共享这次集结") }
    } else {
      val c: Function0<Unit> = remember { { conflictState.value = null } }
      TextButton(onClick = c) { Text("知道了") }
    }
  }
}
