/*
 * Decrements the shared DetailChrome.open counter once each time the owning effect is disposed.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.ui.detail.DetailChrome

internal class HideTabBarDisposable : DisposableEffectResult {
    override fun dispose() {
        DetailChrome.open--
    }
}
