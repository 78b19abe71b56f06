/*
 * Draws the confirm button of the discard prompt: a tap clears the shared confirmDiscard flag and
 * then calls onBack.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClubCreateDiscardConfirmButton(
    private val onBack: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on onBack, so a new callback from the caller replaces the captured one.
        val onClick = remember(onBack) {
            {
                confirmDiscard.value = false
                onBack()
            }
        }
        TextButton(
            onClick = onClick,
            content = ClubManageScreensSingletons.confirmDiscardLabel,
        )
    }
}
