/*
 * Holds one stored composable lambda that draws a notice: an info icon beside a line of body text,
 * then a smaller caption indented below. Navigation stops at the entrance, and the unpaved stretch
 * beyond it gets no guidance.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/**
 * OffroadEntriesScreen 中提示卡片（WtCard）的内容。
 */
object ComposableSingletonsOffroadEntriesScreenKt {
  /**
   * The ColumnScope receiver stacks the Row and the caption vertically, and it means this can only
   * be invoked inside a column-like scope.
   */
  internal val noticeCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
    ) {
      // A null contentDescription makes accessibility services skip the icon, leaving the adjacent
      // text to carry the meaning.
      Icon(
          imageVector = Icons.Filled.Info,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = AppColors.brand
      )
      // The caption's 26.dp start padding equals this 18.dp icon plus this 8.dp gap, so the
      // caption aligns under the first text line.
      Spacer(modifier = Modifier.size(8.dp))
      Text(text = "导航只送到入口,之后的非铺装路段不导航。", color = AppColors.ink, style = WtType.body)
    }
    Spacer(modifier = Modifier.size(6.dp))
    Text(text = "路况复杂,请量力而行;勿进入自然保护区等禁止通行区域。", modifier = Modifier
        .padding(start = 26.dp),
        color = AppColors.sub, style = WtType.caption)
  }
}
