/*
 * Draws the red, round-cornered backdrop behind a notification row, with a delete icon and label
 * pushed to its right end. The RowScope receiver means it can only be called inside a RowScope
 * lambda, such as a swipe background slot.
 */
package cn.galnevia.app.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** Background shown behind a notification while it is swiped away for deletion. */
@Composable
fun RowScope.NotificationsDeleteBackground() {
    // Clip comes before background, so the danger fill follows the 14dp corners instead of a
    // square. Padding comes after background, so the color still covers the 20dp end inset.
    Row(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .background(AppColors.danger)
            .padding(end = 20.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description is given because the text beside the icon already names the
        // action. The card tint contrasts with the danger fill.
        Icon(
            Icons.Filled.DeleteOutline, null, modifier = Modifier.size(20.dp),
            tint = AppColors.card
        )
        Spacer(Modifier.size(6.dp))
        // Uses the same card color as the icon, so both read as one unit.
        Text("删除", color = AppColors.card, fontSize = 14.sp)
    }
}
