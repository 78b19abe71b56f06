/*
 * Draws a long-press bar that fixes the route's end at the current position and shows how many
 * changes are left. Its width is capped by RallyCapsuleSpec and clamped to the screen. A private
 * extension maps some colors to brighter ones so they stay readable on the ink background.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.rally.RallyHoldButton
import cn.galnevia.app.ui.theme.AppColors

/**
 * 终点确认条：长按把终点定在当前位置，并提示剩余可改次数。
 */
@Composable
fun RallyFinalEndCard(changesLeft: Int, onConfirm: () -> Unit, modifier: Modifier = Modifier) {
    // 终点确认条封顶 340dp,两侧各让出 72dp,最窄 200dp
    val maxW = RallyCapsuleSpec.MAX_WIDTH_DP.coerceAtMost(LocalConfiguration.current.screenWidthDp - RallyCapsuleSpec.SIDE_INSET_DP * 2).coerceAtLeast(200)
    val proceedStops = listOf(0f, 0.5f)
    // maxW becomes the bar's maximum width. For example, a 411dp screen gives 411-144=267dp, under
    // the 340dp cap. A 320dp screen gives 176dp, which is raised to 200dp.
    RallyHoldButton(
        durationMs = 1500L,
        beats = proceedStops,
        color = Color.White,
        label = "把终点定在这里(还能改 $changesLeft 次)",
        modifier = modifier.widthIn(max = maxW.dp).heightIn(min = 48.dp).background(AppColors.ink.copy(alpha = 0.94f), RoundedCornerShape(14.dp)),
        action = onConfirm
    ) {
    }
}

/** 深底(ink)上的可读色:深变体换成亮变体,brandDark/ink 提亮到白,其余直通. */
private fun Color.onInkReadable(): Color = when (this) {
    // The branches use value equality, so only colors exactly equal to these AppColors entries are
    // swapped. A copy with changed alpha falls through to else unchanged.
    AppColors.warnDeep -> AppColors.warn
    AppColors.dangerDeep -> AppColors.danger
    AppColors.brandDark -> Color.White
    AppColors.ink -> Color.White
    else -> this
}
