/*
 * Suspends while animating this scroll to the pixel offset in commentsTop.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

internal suspend fun ScrollState.scrollToComments(commentsTop: MutableIntState) {
    animateScrollTo(commentsTop.value)
}
