/*
 * Shows a placeholder hint behind an appeal input's content while the appeal text is empty.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

// ===== 极简辅助组件 =====
@androidx.compose.runtime.Composable
internal fun AppealBox(state: AccountStatusState, inner: @androidx.compose.runtime.Composable () -> Unit) {
    // Both children start at the top-left corner, so the hint sits where typed text begins.
    Box(contentAlignment = Alignment.TopStart) {
        if (state.appealText.isEmpty()) Text("越具体越好:你平时在哪几台设备上用、最近有没有换机或借人登录过。", color = AppColors.sub.copy(0.7f), fontSize = 15.sp)
        // Drawn after the hint, so the input layers above it.
        inner()
    }
}
