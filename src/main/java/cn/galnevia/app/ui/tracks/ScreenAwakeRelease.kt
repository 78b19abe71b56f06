/*
 * A DisposableEffect result that, on dispose, releases the screen-awake hold tagged for track
 * recording, but only if held was true.
 */
package cn.galnevia.app.ui.tracks

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.ui.common.ScreenAwake

/** ScreenAwakeRelease：离开时若持有屏幕常亮则释放。 */
class ScreenAwakeRelease(
    val held: Boolean,
    val window: Window,
) : DisposableEffectResult {
    override fun dispose() { if (held) ScreenAwake.release(window, "轨迹记录") }
}
