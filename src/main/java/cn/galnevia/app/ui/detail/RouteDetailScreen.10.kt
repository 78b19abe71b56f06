/*
 * Draws one first-ride row as an icon followed by text, both tinted with the same color chosen
 * from the record's claim flags.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.FirstRide
import cn.galnevia.app.ui.theme.AppColors

/**
 * 首个骑过的人 —— [FirstRide.line] 非空时显示一行，为空则整行不渲染。
 * 他人认领用 Sub 色，其余情况用 Brand 色。纯展示。
 */
@Composable
fun FirstRideLine(ride: FirstRide, modifier: Modifier = Modifier) {
    // isBlank also treats whitespace-only text as empty, so such records render nothing.
    if (ride.line.isBlank()) return
    // An unclaimed record (claimed=false) and the viewer's own claimed record (claimed=true,
    // mine=true) both take Brand.
    val color = if (ride.claimed && !ride.mine) AppColors.Sub else AppColors.Brand
    Row(modifier = modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
        // The null contentDescription leaves the icon unannounced by accessibility services, so
        // the text alone carries the meaning.
        Icon(
            Icons.Filled.SportsScore,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(15.dp),
            tint = color,
        )
        // Fixed 5dp gap between the icon and the text.
        Spacer(Modifier.size(5.dp))
        Text(text = ride.line, color = color, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
