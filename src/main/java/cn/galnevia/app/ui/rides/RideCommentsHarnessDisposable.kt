/*
 * Clears ProfileStore's fixture session when the owning disposable effect is disposed.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.runtime.DisposableEffectResult

import cn.galnevia.app.data.ProfileStore

private class RideCommentsHarnessDisposable : DisposableEffectResult {
    override fun dispose() {
        ProfileStore.clearFixtureSession()
    }
}
