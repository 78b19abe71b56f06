/*
 * Builds the text content of the first-ride claim button as a RowScope lambda, in brand color and
 * semi-bold; claiming is checked before retry, so when both are true the checking text is shown.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import cn.galnevia.app.ui.theme.AppColors

// 申领按钮的文字内容，随提交中 / 重试状态切换。
internal fun firstRideClaimLabel(
    claiming: Boolean,
    retry: Boolean,
): @Composable RowScope.() -> Unit = {
    Text(
        when {
            claiming -> "核验中…"
            retry -> "再试一次"
            else -> "申领首骑"
        },
        color = AppColors.Brand,
        fontWeight = FontWeight.SemiBold,
    )
}
