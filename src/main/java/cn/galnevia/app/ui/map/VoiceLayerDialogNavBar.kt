package cn.galnevia.app.ui.map

import android.view.Window
import androidx.core.view.WindowCompat

/** Light/dark gesture-nav (and 3-button bar) icons via the WindowInsetsController. */
internal fun applyNavBarAppearance(window: Window?, navLight: Boolean) {
    if (window == null) return
    // true gives dark icons, for use over a light navigation bar.
    WindowCompat.getInsetsController(window, window.decorView)
        .isAppearanceLightNavigationBars = navLight
}
