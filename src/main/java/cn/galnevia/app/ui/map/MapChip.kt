/*
 * Draws the fixed-height chip surface for controls floating on the map, with a card fill, a faint
 * line border and a shadow. The caller's modifier comes first in the chain, so any position it
 * sets applies before the styling. The content is centered inside.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/** 地图上的悬浮圆按钮样式：card 底色 + line 描边 + 阴影。
 *  不负责定位（由外层 modifier 传入）。 */
@Composable
fun MapChipSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One shape is shared by the shadow, background and border so all three follow the same
    // outline. CircleShape rounds each corner by half the height, so wider content gives a pill.
    val shape = CircleShape
    // The shadow comes before the background so it sits under the fill. The padding is last so it
    // only insets the content, not the border.
    Box(
        modifier = modifier
            .height(HomeGrid.ROW0_H)
            .shadow(
                elevation = 3.dp,
                shape = shape,
            )
            .background(AppColors.card_0d7, shape)
            .border(0.5.dp, AppColors.line_0d7.copy(alpha = 0.6f), shape)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}
