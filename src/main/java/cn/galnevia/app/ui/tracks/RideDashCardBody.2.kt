/*
 * Draws the ride dashboard card's contents into a caller's Column. The header row picks a status
 * line and shows a breathing dot while recording. The hero row shows live speed against the
 * optional limit. compactMoving swaps a duration-only cell for the full metrics block with
 * matching 200 ms animations. pinnedFooter hides the expand toggle and the footer here and moves
 * the spacing around the not-saved warning.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.CruiseLimitView
import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/**
 * Body of the ride dashboard card: status header with the expand toggle, the hero
 * speed/distance row, either the compact or the full metrics block, a warning when
 * nothing was saved, and the footer when it is not pinned.
 */
internal class RideDashCardBody(
    private val distanceM: Int,
    private val liveSpeedKmh: Int,
    private val limit: CruiseLimitView?,
    private val compactMoving: Boolean,
    private val pinnedFooter: Boolean,
    private val nothingSaved: Boolean,
    private val recording: Boolean,
    private val footer: @Composable ColumnScope.() -> Unit,
    private val parked: Boolean,
    private val rideIndex: Int,
    private val isExpanded: Boolean,
    private val onExpandedChange: (Boolean) -> Unit,
    private val durationS: Int,
    private val altitudeM: Double,
    private val ascentM: Int,
    private val maxSpeedKmh: Int,
    private val elevation: ElevationStrip,
    private val motion: RideMotion,
) {
  /**
   * Needs the caller's ColumnScope because the column form of AnimatedVisibility and the footer
   * extension lambda both run in it, so call this from inside a Column.
   */
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (recording) {
        BreathingDot()
        Spacer(modifier = Modifier.size(6.dp))
      }
      // weight(1f) gives the status text all the row width left over, which keeps the toggle
      // pushed to the end.
      FitOrWrapText(
        text =
          when {
            // parked is tested before recording, so a parked ride gets the parked label whatever
            // recording is. For example, rideIndex 3 ends the text with "第 3 趟".
            parked -> "记录中 · 已停车 · 第 $rideIndex 趟"
            recording -> "记录中 · 第 $rideIndex 趟"
            else -> "不设起终点,边骑边记"
          },
        style = WtType.caption,
        color = AppColors.sub,
        minScaleX = 0.5f,
        modifier = Modifier.weight(1f),
      )
      if (!pinnedFooter) {
        Spacer(modifier = Modifier.size(8.dp))
        // The expanded state belongs to the caller; the toggle only reports the flipped value
        // through onExpandedChange.
        RideCardToggle(
          isExpanded = isExpanded,
          onToggle = { onExpandedChange(!isExpanded) },
        )
      }
    }
    Spacer(modifier = Modifier.size(6.dp))
    // rideHeroDistance returns the number and its unit as separate strings for the hero row.
    val (distNum, distUnit) = Fmt.rideHeroDistance(distanceM)
    // Overspeed is a strict comparison. With a 25 km/h limit, 25 is not over and 26 is; a null
    // limit is never over.
    RideHeroRow(
      speedValue = liveSpeedKmh.toString(),
      distNum = distNum,
      distUnit = distUnit,
      limit = limit,
      isOver = limit != null && liveSpeedKmh > limit.kmh,
    )
    Spacer(modifier = Modifier.size(12.dp))
    // The two AnimatedVisibility blocks use complementary conditions, so one shrinks out while the
    // other expands in.
    columnScope.AnimatedVisibility(
      visible = compactMoving,
      enter = fadeIn(tween(200)) + expandVertically(tween(200)),
      exit = fadeOut(tween(200)) + shrinkVertically(tween(200)),
    ) {
      RideTimeCell(durationSeconds = durationS)
    }
    columnScope.AnimatedVisibility(
      visible = !compactMoving,
      enter = fadeIn(tween(200)) + expandVertically(tween(200)),
      exit = fadeOut(tween(200)) + shrinkVertically(tween(200)),
    ) {
      // Full metrics block, shown whenever the card is not in compact moving mode.
      RideDashCardBody(
        pinnedFooter = pinnedFooter,
        durationS = durationS,
        altitudeM = altitudeM,
        ascentM = ascentM,
        maxSpeedKmh = maxSpeedKmh,
        distanceM = distanceM,
        elevation = elevation,
        isExpanded = isExpanded,
        motion = motion,
      )
    }
    if (!pinnedFooter) {
      Spacer(modifier = Modifier.size(14.dp))
    }
    // The warning appears only after recording stops with nothing saved. When pinned, it gets 12
    // dp above; otherwise it follows the 14 dp gap and gets 12 dp before the footer.
    if (nothingSaved && !recording) {
      if (pinnedFooter) {
        Spacer(modifier = Modifier.size(12.dp))
      }
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
          imageVector = Icons.Outlined.Info,
          contentDescription = null,
          tint = AppColors.warnDeep,
          modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.size(6.dp))
        Text(
          text = "还没记到有效的点,这次没有保存",
          style = WtType.caption,
          color = AppColors.warnDeep,
          modifier = Modifier,
        )
      }
      if (!pinnedFooter) {
        Spacer(modifier = Modifier.size(12.dp))
      }
    }
    // When pinnedFooter is true the footer is not drawn by this body.
    if (!pinnedFooter) {
      columnScope.footer()
    }
  }
}
