package cn.galnevia.app.ui.clubs

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ClubCreateNameFocusTask(
    private val nameFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Focus the name field and open the keyboard after a short delay.
        delay(1500L)
        // Focus comes before the keyboard so typing lands in the name field.
        nameFocus.requestFocus()
        // With no keyboard controller, only focus moves.
        keyboard?.show()
    }
}
