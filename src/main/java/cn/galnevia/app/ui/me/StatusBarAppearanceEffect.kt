/*
 * Supplies only the cleanup half of a DisposableEffect; nothing happens on creation.
 */
package cn.galnevia.app.ui.me

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

// 移除时恢复深色状态栏图标。
internal fun StatusBarAppearanceEffect(window: Window?, view: View): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // Without a window, disposal does nothing. Otherwise it forces light status bars on,
            // whatever the screen set before.
            if (window != null) {
                val ctrl = WindowCompat.getInsetsController(window, view)
                ctrl.isAppearanceLightStatusBars = true
            }
        }
    }
