/*
 * Places a row title and its tag pill side by side in a FlowRow, both centred vertically. When the
 * row is locked, the title takes the caller's faded colour instead of ink, and the pill gets the
 * locked flag.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** FlowRow 内同一行:行名 + 标签胶囊,均垂直居中。 */
@Composable
internal fun FlowRowScope.CruiseStartRowItems(state: CruiseRowState, faded: Color) {
    Text(
        state.title,
        Modifier.align(Alignment.CenterVertically),
        color = if (state.locked) faded else AppColors.ink, fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    CruiseTagPill(state.tag, Modifier.align(Alignment.CenterVertically), state.locked)
}
