package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager

/**
 * 输入框获得焦点（[focused]）时，用户收起键盘（返回键 / 手势）后清掉焦点，光标不再闪。
 */
@Composable
fun ClearFocusWhenImeHides(focused: Boolean) {
    val focus = LocalFocusManager.current
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Only a shown-then-hidden keyboard clears focus, not a field focused before the IME opens.
    val seen = remember { booleanArrayOf(false) }
    LaunchedEffect(focused, imeVisible) {
        if (!focused) seen[0] = false
        else if (imeVisible) seen[0] = true
        else if (seen[0]) { seen[0] = false; focus.clearFocus() }
    }
}
