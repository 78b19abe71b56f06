package cn.galnevia.app.ui.rides

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the ride-page flag when the page leaves composition.
 */
private class RidesNavRidePageDisposable(
    private val onRidePageShown: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Reports the page as hidden when the effect is disposed.
     */
    override fun dispose() = onRidePageShown(false)
}
