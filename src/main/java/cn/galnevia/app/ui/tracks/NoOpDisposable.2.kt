/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult

/** 空操作的 DisposableEffectResult */
internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
