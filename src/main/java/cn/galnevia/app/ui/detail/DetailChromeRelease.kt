/*
 * Decrements the shared DetailChrome.open counter when its Compose effect is disposed.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.DisposableEffectResult

private class DetailChromeRelease : DisposableEffectResult {
    override fun dispose() {
        DetailChrome.open--
    }
}
