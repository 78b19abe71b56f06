/*
 * Draws one chip per entry of ALL_PROVINCES inside a caller's flow row, styling each by whether
 * its name is in the lit set. Content must be called from a FlowRowScope, which places the chips
 * and wraps them onto new rows.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/**
 * 「省份覆盖足迹」芯片流，作为 [FlowRowScope] 上的 content 使用。
 *
 * [lit] 为已点亮的省份集合：点亮的省份使用品牌色底与白色半粗体文字。
 */
internal class ProvinceChipsContent(private val lit: Set<String>) {
    @Composable
    fun FlowRowScope.Content() {
        // Chips follow the order of ALL_PROVINCES, not of lit, and names in lit that are missing
        // from ALL_PROVINCES are never shown.
        ALL_PROVINCES.forEach { p ->
            val on = p in lit
            // Unlit chips use the line colour at 45% alpha. The 54dp minimum width keeps short
            // names the same size, while longer names widen their chip.
            Box(
                modifier = Modifier
                    .widthIn(min = 54.dp)
                    .background(if (on) AppColors.brand else AppColors.line.copy(alpha = 0.45f), RoundedCornerShape(7.dp))
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Kept to one line with an ellipsis, so a name too wide for its chip is cut off
                // rather than wrapped.
                Text(
                    p,
                    color = if (on) Color.White else AppColors.sub,
                    fontSize = 11.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
