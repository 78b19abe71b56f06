/*
 * Draws the face of a home route card from a HomeCardModel. A fixed 78dp path thumbnail sits
 * beside a text column, and the tag chips are pinned to the bottom of that column. Height comes
 * from the caller, since both sides fill the available height.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.components.RoutePathThumb
import cn.galnevia.app.ui.discover.DiscoverTagChip
import cn.galnevia.app.ui.theme.AppColors

/** 首页路线卡的卡面：左侧路线缩略，右侧标题、里程 / 耗时 / 距离、标签与复刻数。 */
@Composable
internal fun HomeRouteCardBody(model: HomeCardModel) {
    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(11.dp)) {
        // fillMaxHeight makes the thumbnail take whatever card height the caller sets.
        RoutePathThumb(model.thumb, Modifier.width(78.dp).fillMaxHeight(), cornerRadius = 10.dp)
        // A Box lets the tag row sit at the bottom regardless of how many text lines are shown
        // above it.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(model.title, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(model.metrics, color = AppColors.sub, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The replicate line is drawn only when the model provides one.
                model.replicate?.let {
                    Text(it, color = AppColors.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
            Row(Modifier.align(Alignment.BottomStart), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tags are drawn in model order with no limit on their number.
                model.tags.forEach { DiscoverTagChip(it) }
            }
        }
    }
}
