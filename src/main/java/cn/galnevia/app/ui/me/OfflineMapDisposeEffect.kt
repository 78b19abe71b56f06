/*
 * When the effect leaves composition, this deactivates the given OfflineMapStore.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult

import cn.galnevia.app.data.OfflineMapStore

internal class OfflineMapDisposeEffect(private val store: OfflineMapStore) : DisposableEffectResult {
    override fun dispose() {
        store.deactivate()
    }
}
