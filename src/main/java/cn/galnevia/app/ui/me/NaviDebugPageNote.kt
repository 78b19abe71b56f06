/*
 * Shows the 11sp explanatory note, with 16sp line height in AppColors.sub, about who sees the
 * navigation debug page and how its switches reset.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

internal object NaviDebugPageNote {
    @Composable
    @JvmStatic
    fun invoke(
        itemScope: LazyItemScope
    ) {
        // The text is static and only describes the page's rules; this composable checks none of
        // them.
        Text(
            text = "本页只对被放行的账号出现(服务端按账号下发 + 「我的」页版本号连点 7 次才有入口),不发任何网络请求,记录只留在本机。「模拟导航」和「自动触发」都只管一趟,用完自动复位(自动触发只在带切换点的模拟导航那一趟才算用掉);「假队友」是常开关,不自动复位。",
            color = AppColors.sub,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
