/*
 * When its Compose effect is disposed, this clears the debug ban state by calling
 * SessionGate.debugSetBanned(false).
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult

import cn.galnevia.app.data.SessionGate

class ProfileHarnessBanReset : DisposableEffectResult {
    override fun dispose() {
        SessionGate.debugSetBanned(false)
    }
}
