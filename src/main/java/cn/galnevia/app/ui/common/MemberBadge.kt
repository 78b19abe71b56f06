/*
 * Shows a small outlined member tag, a crown icon beside a label, only when visible is true.
 * compact picks the smaller set of sizes, and inverted switches to the card color for
 * brand-colored backgrounds.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** 会员徽章：皇冠图标 + 品牌色细描边标示会员。
 *  inverted 时（品牌色底的卡片上）改用 card 色的字和框。 */
@Composable
fun MemberBadge(visible: Boolean, compact: Boolean = true, inverted: Boolean = false) {
    // An early return emits nothing, so no space is taken when the badge is hidden.
    if (!visible) return
    // One color drives the border, icon tint and text, so all three switch together.
    val fg = if (inverted) AppColors.card else AppColors.brand
    // The border comes before padding, so it encloses the padded area; inverted raises its alpha
    // from 0.55 to 0.85.
    Row(
        modifier = Modifier
            .border(
                BorderStroke(1.dp, fg.copy(alpha = if (inverted) 0.85f else 0.55f)),
                RoundedCornerShape(if (compact) 4.dp else 5.dp),
            )
            .padding(
                horizontal = if (compact) 5.dp else 7.dp,
                vertical = if (compact) 2.dp else 3.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // The label beside the icon carries the meaning, so the icon has no content description.
        Icon(
            WtIcons.crown,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 11.dp else 13.dp),
            tint = fg,
        )
        Text(
            "会员",
            color = fg,
            fontSize = if (compact) 10.sp else 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
