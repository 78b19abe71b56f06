/*
 * Empty disposal result for effects that have nothing to undo.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult

internal class NoopDisposer : DisposableEffectResult {
    override fun dispose() {}
}
