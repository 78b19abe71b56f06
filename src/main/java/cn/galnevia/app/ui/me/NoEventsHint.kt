/*
 * Draws the empty-state text for the debug page's event flow, called by
 * NaviDebugScreenComposables.noEventsHint with a card scope it receives but does not use.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

internal object NoEventsHint {
    @Composable
    @JvmStatic
    fun invoke(
        cardScope: ColumnScope
    ) {
        // Empty-state hint that lists what one navigation run will record here.
        Text(
            text = "还没有记录。跑一次导航后回来看:装载了几个切换点、哪一路信号触发的、重算成功还是失败,都在这里。",
            color = AppColors.sub,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
