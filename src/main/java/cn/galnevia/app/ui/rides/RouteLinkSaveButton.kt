/*
 * Draws the sheet's save button. A click sets the busy flag, clears the error and the progress
 * note, then launches runRouteLink in the given coroutine scope with all the shared states. While
 * busy, the label shows the progress note or a default placeholder.
 */
package cn.galnevia.app.ui.rides

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RouteSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save button of the route link sheet; disabled while busy or loading
class RouteLinkSaveButton(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: Context,
    private val target: RouteLinkTarget,
    private val onPicked: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val busyNote: MutableState<String?>,
    private val picked: MutableState<String>,
    private val favorites: MutableState<List<RouteSummary>>
) {
    @Composable
    operator fun invoke() {
        // Reading both states here makes the enabled check recompose when either changes.
        val busyVal = busy.value
        val loadingVal = loading.value
        // The click sets busy before launching, so the button is disabled at once against repeat
        // taps.
        TextButton(
            onClick = {
                busy.value = true
                err.value = null
                busyNote.value = null
                scope.launch {
                    runRouteLink(
                        target, onPicked, onDismiss,
                        picked, err, busy, context, busyNote, favorites
                    )
                }
            },
            enabled = !busyVal && !loadingVal
        ) {
            val bv = busy.value
            // When no progress note is set, the label falls back to the placeholder.
            Text(if (bv) (busyNote.value ?: "处理中…") else "保存")
        }
    }
}
