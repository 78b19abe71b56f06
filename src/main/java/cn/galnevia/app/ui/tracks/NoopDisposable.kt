/*
 * Disposal result for effects that have nothing to undo when they leave composition.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult

/** 不做任何清理的 dispose 结果。 */
class NoopDisposable : DisposableEffectResult {
    override fun dispose() {}
}
