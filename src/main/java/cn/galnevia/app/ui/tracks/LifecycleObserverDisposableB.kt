/*
 * Bundles a lifecycle owner with one event observer as a DisposableEffect result, so disposing the
 * effect unregisters exactly that observer.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffect 离开时从 lifecycle 摘除 observer。 */
class LifecycleObserverDisposableB(
    val lifecycleOwner: LifecycleOwner,
    val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * The lifecycle is read from the owner at dispose time, and removal matches the same observer
     * instance that was passed in.
     */
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(obs) }
}
