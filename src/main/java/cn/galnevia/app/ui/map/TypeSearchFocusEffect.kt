package cn.galnevia.app.ui.map

import android.view.View
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * Waits up to 20 × 25 ms for the window to gain focus, then focuses [field]
 * and shows the keyboard.
 */
internal suspend fun awaitFocusThenRequest(
    view: View,
    keyboard: SoftwareKeyboardController?,
    field: FocusRequester,
) {
    var ticks = 0
    // Waits at most 20 × 25 ms, about 500 ms, then requests focus whether or not the window gained
    // it.
    while (!view.hasWindowFocus() && ticks++ < 20) delay(25)
    // A failed focus request is swallowed, so the keyboard is still shown.
    runCatching { field.requestFocus() }
    keyboard?.show()
}
