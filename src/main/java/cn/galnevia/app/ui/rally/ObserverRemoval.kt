package cn.galnevia.app.ui.rally

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the lifecycle observer when the effect leaves composition.
internal class ObserverRemoval(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Must use the same owner the observer was added to, or it stays registered.
   */
  override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
