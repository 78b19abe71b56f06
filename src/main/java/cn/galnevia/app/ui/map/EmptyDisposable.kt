/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
