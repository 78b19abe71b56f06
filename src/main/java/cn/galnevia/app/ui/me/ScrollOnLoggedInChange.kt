/*
 * Scrolls the page back to the top once each time the login status differs from the one last
 * shown.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend fun scrollOnLoggedInChange(
    loggedIn: Boolean,
    scroll: ScrollState,
    shownLoggedIn: MutableState<Boolean>,
) {
    if (loggedIn != shownLoggedIn.value) {
        shownLoggedIn.value = loggedIn
        scroll.animateScrollTo(0)
    }
}
