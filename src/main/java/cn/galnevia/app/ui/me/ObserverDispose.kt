/*
 * Acts as a DisposableEffect cleanup result that unregisters the given lifecycle observer from its
 * owner's lifecycle when the effect is disposed.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffect 收口时把 [observer] 从 [lifecycleOwner] 摘除。 */
class ObserverDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
