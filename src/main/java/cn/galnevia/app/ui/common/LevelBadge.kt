/*
 * Draws a rider's level as a rounded, padded row holding an icon and "Lv.N title" text. Level 5
 * and up gets a solid brand fill, card-coloured content and a different icon, while lower levels
 * get a translucent background. compact shrinks the corner radius, padding, icon and font.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * "Lv.N 称号" badge for a rider's level. Lower levels are a tinted pill, Lv5+ is filled solid.
 * Hidden entirely when there is no title.
 */
@Composable
fun LevelBadge(level: Int, title: String, compact: Boolean = true, muted: Boolean = false) {
  // Only an empty title hides the badge; a whitespace-only title still renders.
  if (title.isEmpty()) return
  // Inclusive threshold: level 5 is filled, level 4 is not, and zero or negative levels get the
  // tinted style.
  val filled = level >= 5
  // `muted` switches the unfilled badge to light-on-dark colours.
  val bg = when {
    filled -> AppColors.brand
    // filled is checked first, so muted only changes badges below level 5.
    muted -> AppColors.card.copy(alpha = 0.18f)
    else -> AppColors.brand.copy(alpha = 0.10f)
  }
  val fg = when {
    filled -> AppColors.card
    muted -> AppColors.card
    else -> AppColors.brand
  }
  Row(
    Modifier
      .background(bg, RoundedCornerShape(if (compact) 4.dp else 5.dp))
      .padding(horizontal = if (compact) 5.dp else 7.dp, vertical = if (compact) 2.dp else 3.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon has no content description, so the Text is the only accessible label.
    Icon(
      imageVector = if (filled) Icons.Filled.SportsScore else Icons.Filled.ArrowCircleUp,
      contentDescription = null,
      tint = fg,
      modifier = Modifier.size(if (compact) 11.dp else 13.dp).padding(end = 1.dp),
    )
    Text(
      text = "Lv.$level $title",
      color = fg,
      fontSize = if (compact) 10.sp else 12.sp,
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
    )
  }
}
