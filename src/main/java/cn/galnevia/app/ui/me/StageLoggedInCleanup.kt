/*
 * Compose effect disposal hook that disarms DebugNetStub when the effect leaves composition.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult

import cn.galnevia.app.data.DebugNetStub

class StageLoggedInCleanup : DisposableEffectResult {
    override fun dispose() {
        DebugNetStub.disarm()
    }
}
