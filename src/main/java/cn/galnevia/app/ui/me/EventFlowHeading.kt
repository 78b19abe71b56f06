/*
 * Shows the semibold 13sp heading that introduces the navigation event flow section of the debug
 * list.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

internal object EventFlowHeading {
    @Composable
    @JvmStatic
    fun invoke(
        itemScope: LazyItemScope
    ) {
        // The limit of 60 is part of the label text only; nothing here trims the events.
        Text(
            text = "最近一次导航的事件流(最多 60 条)",
            color = AppColors.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
