/*
 * A disposable effect result whose disposal does nothing.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceLayerDialogDisposableResult : DisposableEffectResult {
    override fun dispose() {}
}
