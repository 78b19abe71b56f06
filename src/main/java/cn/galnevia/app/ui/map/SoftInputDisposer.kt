/*
 * Restores the window's previous soft-input mode on disposal; a null old value leaves the mode
 * unchanged.
 */
package cn.galnevia.app.ui.map

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class SoftInputDisposer(
    private val old: Int?,
    private val hostWindow: Window,
) : DisposableEffectResult {

    override fun dispose() {
        old?.let { hostWindow.setSoftInputMode(it) }
    }
}
