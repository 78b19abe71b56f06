/*
 * Compose effect disposal hook whose only action is to call SessionExpiry.clear().
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult

import cn.galnevia.app.data.SessionExpiry

class SessionRevokedCleanup : DisposableEffectResult {
    override fun dispose() {
        SessionExpiry.clear()
    }
}
