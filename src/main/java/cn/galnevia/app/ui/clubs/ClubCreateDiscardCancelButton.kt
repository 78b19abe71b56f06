/*
 * Draws the cancel button of the discard prompt; a tap only resets the shared confirmDiscard flag
 * to false and leaves the form state alone.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClubCreateDiscardCancelButton(private val confirmDiscard: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // With no keys, the lambda is built once and keeps the state object captured then.
        val onClick = remember {
            { confirmDiscard.value = false }
        }
        TextButton(
            onClick = onClick,
            content = ClubManageScreensSingletons.cancelDiscardLabel,
        )
    }
}
