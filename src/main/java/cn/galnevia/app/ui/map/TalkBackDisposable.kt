/*
 * Detaches a touch-exploration listener when a Compose disposable effect ends; a null
 * AccessibilityManager makes disposal do nothing.
 */
package cn.galnevia.app.ui.map

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

/** Removes the touch-exploration listener, if there is an [AccessibilityManager]. */
internal class TalkBackDisposable(
    private val am: AccessibilityManager?,
    private val l: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        am?.removeTouchExplorationStateChangeListener(l)
    }
}
