/*
 * Holds one stored composable lambda that draws an 18.dp delete outline icon in the secondary
 * colour, with no layout or click handling of its own.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.theme.AppColors

/**
 * OffroadImportRow 中的删除图标。
 */
object ComposableSingletonsOffroadImportRowKt {
  /**
   * The content description is set, so screen readers announce this icon.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.DeleteOutline,
        contentDescription = "删除",
        modifier = Modifier.size(18.dp),
        tint = AppColors.sub
    )
  }
}
