/*
 * Ends a Compose effect by removing the given lifecycle observer from its owner, and then calling
 * cancelAll on the VoiceController.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class VoiceControllerDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: VoiceController,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        controller.cancelAll()
    }
}
