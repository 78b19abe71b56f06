package cn.galnevia.app.ui.rally

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.ui.common.ScreenAwake

// Releases the keep-screen-on hold taken for rally sharing.
internal class ScreenAwakeRelease(
  private val keepAwake: Boolean,
  private val window: Window?,
) : DisposableEffectResult {
  /**
   * Does nothing when keepAwake is false; window may be null.
   */
  override fun dispose() { if (keepAwake) ScreenAwake.release(window, "集结共享") }
}
