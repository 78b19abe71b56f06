/*
 * On disposal it runs three resets in order: it disarms SessionGateDebug, clears ProfileStore's
 * fixture session, and then clears SessionExpiry.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.SessionGateDebug

class SessionConflictCleanup : DisposableEffectResult {
    override fun dispose() {
        SessionGateDebug.disarm()
        ProfileStore.clearFixtureSession()
        SessionExpiry.clear()
    }
}
