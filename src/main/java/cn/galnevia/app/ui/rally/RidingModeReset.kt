package cn.galnevia.app.ui.rally

import androidx.compose.runtime.DisposableEffectResult

// Leaves riding mode when the rally screen is disposed while it is still on.
internal class RidingModeReset(
  private val vm: RallyViewModel,
  private val onRidingModeChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
  /**
   * Checks ridingMode at dispose time, so false is sent only while mode is on.
   */
  override fun dispose() { if (vm.ridingMode) onRidingModeChanged(false) }
}
