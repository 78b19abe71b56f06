/*
 * Clears the full-screen host's content on disposal, but only when the effect was created in
 * reviewing mode.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.ui.common.FullScreenHost

internal class FullScreenDisposer(
    private val reviewing: Boolean,
    private val fullScreen: FullScreenHost,
) : DisposableEffectResult {

    override fun dispose() {
        if (reviewing) fullScreen.setContent(null)
    }
}
