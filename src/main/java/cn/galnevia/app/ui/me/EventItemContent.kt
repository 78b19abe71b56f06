/*
 * Draws one event row as a full-width monospace text strip and shapes its background so that
 * neighbouring rows merge into one rounded block. The text comes from items, but the position
 * checks use events.size, so the two lists must line up by index.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

internal class EventItemContent(
    private val items: List<String>,
    private val events: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This lookup throws if index lies outside items.
        val s = items[index]
        val isFirstChunk = index == 0
        val isLastChunk = index == events.size - 1
        val isOnlyChunk = events.size == 1
        val iconBgColor = AppColors.card
        // The single-row case is tested first because with one event, index 0 is both first and
        // last. With three events, index 1 takes square corners.
        val iconBgShape = when {
            isOnlyChunk -> RoundedCornerShape(14.dp)
            isFirstChunk -> RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
            isLastChunk -> RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
            else -> RoundedCornerShape(0.dp)
        }
        Surface(modifier = Modifier.fillMaxWidth(), shape = iconBgShape, color = iconBgColor) {
            Text(text = s, modifier = Modifier.padding(horizontal = 14.dp, vertical = 3.dp),
                color = AppColors.ink, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp)
        }
    }
}
