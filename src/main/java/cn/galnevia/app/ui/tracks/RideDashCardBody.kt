/*
 * Renders the body of the ride dashboard card in one of two layouts, chosen by pinnedFooter: a
 * landscape stats strip, or a portrait column whose elevation row stays visible while a lower
 * block animates in and out with isExpanded. The function is an extension on
 * AnimatedVisibilityScope, so it can only be called from inside an AnimatedVisibility content
 * block. Every value shown comes in through the parameters, and the only figure computed here is
 * the average speed.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.RideLive
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.TrackMath

/** 浮卡内容区：固定底栏时显示横屏统计；否则显示高程行，展开后用 expand/shrink + fade 平滑显示运动行与时长/最高/均速 */
@Composable
internal fun AnimatedVisibilityScope.RideDashCardBody(
    pinnedFooter: Boolean,
    durationS: Int,
    altitudeM: Double,
    ascentM: Int,
    maxSpeedKmh: Int,
    distanceM: Int,
    elevation: ElevationStrip,
    isExpanded: Boolean,
    motion: RideMotion,
) {
    // In the pinned branch elevation, isExpanded and motion are not used, so toggling expansion
    // has no visible effect there.
    if (pinnedFooter) {
        RideLandscapeStats(
            durationS = durationS,
            altitudeM = altitudeM,
            ascentM = ascentM,
            maxSpeedKmh = maxSpeedKmh,
            distanceM = distanceM,
        )
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Kept outside the animated block so the elevation row shows whether the card is
            // collapsed or expanded.
            RideElevationRow(elevation, altitudeM, ascentM)
            // The two halves of each transition are joined with +, so they run together, and both
            // last 250 ms. On entering, the block fades in while its height grows from the top.
            // Exit mirrors this, so collapsing takes the same time as expanding.
            AnimatedVisibility(
                visible = isExpanded,
                enter =
                    fadeIn(animationSpec = tween(durationMillis = 250)) +
                        expandVertically(
                            animationSpec = tween(250, easing = FastOutSlowInEasing),
                        ),
                exit =
                    fadeOut(animationSpec = tween(250)) +
                        shrinkVertically(
                            animationSpec = tween(250, easing = FastOutSlowInEasing),
                        ),
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The spacers sit inside the animated block, so a collapsed card leaves no 12
                    // dp gap under the elevation row.
                    Spacer(Modifier.size(12.dp))
                    RideMotionRow(motion)
                    Spacer(Modifier.size(12.dp))
                    // IntrinsicSize.Min limits the row's height to its children's minimum
                    // intrinsic height. That gives any child that fills the height, such as a
                    // divider, a finite height that matches the stats.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each stat has weight 1f, so the three share equally whatever width the
                        // two dividers leave.
                        RideDashStat(
                            valueText = RideLive.stopwatch(durationS),
                            unitText = null,
                            label = "时长",
                            modifier = Modifier.weight(1f),
                        )
                        RideStatDivider()
                        RideDashStat(
                            valueText = maxSpeedKmh.toString(),
                            unitText = "km/h",
                            label = "最高",
                            modifier = Modifier.weight(1f),
                        )
                        RideStatDivider()
                        // The average is worked out here from distance and duration on each
                        // recomposition rather than being passed in.
                        RideDashStat(
                            valueText = TrackMath.avgKmh(distanceM, durationS).toString(),
                            unitText = "km/h",
                            label = "均速",
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
