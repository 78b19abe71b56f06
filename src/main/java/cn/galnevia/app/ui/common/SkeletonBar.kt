/*
 * Draws a loading placeholder bar in the line color whose opacity pulses, with a default size of
 * 220 by 12dp and 4dp corners.
 */
package cn.galnevia.app.ui.common

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/** 加载骨架条：分隔线色圆角条，明暗呼吸。 */
@Composable
fun SkeletonBar(width: Dp = 220.dp, height: Dp = 12.dp) {
    // Alpha runs from 0.5 to 1 over 800 ms and back again, so one full pulse takes 1.6 s. The
    // remembered transition keeps it running across recompositions.
    val pulse by rememberInfiniteTransition(label = "skeleton").animateFloat(
        0.5f, 1f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "skeleton",
    )
    Box(Modifier.width(width).height(height).background(AppColors.line.copy(alpha = pulse), RoundedCornerShape(4.dp)))
}
