/*
 * Draws the segment review summary as one row of three equal-width stats: total distance,
 * estimated time, and leg count with expressway distance. The stats are separated by 1dp by 28dp
 * divider bars.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.roundToInt

/** 全程 / 预计 / 段数·高速 的 dp-divider 分隔三栏统计条。 */
internal class SegmentReviewStats(
    private val totalKm: Double,
    private val totalS: Int,
    private val plan: NavSegmentPlan,
    private val expressKm: Double,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Distance is rounded to whole km, so 12.5 shows as 13km.
            Stat("${totalKm.roundToInt()}km", "全程", Modifier.weight(1f))
            // The divider has a fixed width and no weight, so only the three Stat cells share the
            // remaining width, equally.
            Box(Modifier.width(1.dp).height(28.dp).background(AppColors.line))
            Stat(Fmt.duration(totalS), "预计", Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(28.dp).background(AppColors.line))
            // Below 0.5 km the label reads no expressway. Because roundToInt rounds half up, 0.5
            // shows as 1km, and the label never reads 0km.
            Stat(
                "${plan.legs.size} 段",
                if (expressKm >= 0.5) "高速 ${expressKm.roundToInt()}km" else "无高速段",
                Modifier.weight(1f),
            )
        }
    }
}
