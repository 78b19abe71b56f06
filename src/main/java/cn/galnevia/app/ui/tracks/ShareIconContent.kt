/*
 * Draws the share icon for the result card: brand tint when ready, otherwise the sub colour at 40%
 * alpha to look disabled.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.galnevia.app.ui.theme.AppColors

@Composable
private fun ShareIconContent(ready: Boolean) {
    Icon(
        imageVector = Icons.Filled.IosShare,
        contentDescription = "分享成绩卡",
        tint = if (ready) AppColors.brand else AppColors.sub.copy(alpha = 0.4f),
    )
}
