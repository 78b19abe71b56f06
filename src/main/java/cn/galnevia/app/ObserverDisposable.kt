/*
 * Connects a lifecycle observer to a Compose effect, so the observer is unregistered when the
 * effect is disposed.
 */
package cn.galnevia.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 释放时从 lifecycleOwner 上移除生命周期观察者。
private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Reads the owner's lifecycle only when dispose runs.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(obs)
}
