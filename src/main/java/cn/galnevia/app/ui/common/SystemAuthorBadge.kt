/*
 * Draws a small rounded label made of a verified icon and fixed text, both tinted with the brand
 * color over a 10% brand-tinted background. The compact flag chooses between two size sets for
 * corners, padding, icon and font.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** 「系统精选」徽章。[compact] 为更紧凑的尺寸。 */
@Composable
fun SystemAuthorBadge(compact: Boolean = true) {
    // Background is applied before padding, so the tinted shape covers the padded area: compact
    // gives 4dp corners with 5dp by 2dp insets, otherwise 5dp corners with 7dp by 3dp.
    Row(
        modifier = Modifier
            .background(AppColors.brand.copy(alpha = 0.10f), RoundedCornerShape(if (compact) 4.dp else 5.dp))
            .padding(
                horizontal = if (compact) 5.dp else 7.dp,
                vertical = if (compact) 2.dp else 3.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription leaves the adjacent text as the only label for accessibility
        // services.
        Icon(
            Icons.Filled.Verified,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 11.dp else 13.dp),
            tint = AppColors.brand,
        )
        // maxLines = 1 keeps the label on a single line inside the row.
        Text(
            "系统精选",
            color = AppColors.brand,
            fontSize = if (compact) 10.sp else 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
