package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.FuelEstimate
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideCredit
import cn.galnevia.app.ui.common.PointDot
import cn.galnevia.app.ui.common.EndPointDot
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

// How far the connector line reaches past the row towards the neighbouring end line.
private val TRIP_ENDS_GAP: Dp = 7.dp

/**
 * Draws one end of a trip as a marker dot with a vertical connector, then a one-line label. A
 * start line shows the brand-coloured dot and extends its connector downward. An end line shows
 * the end dot and extends it upward, so a start row placed above an end row reads as one joined
 * line.
 */
@Composable
internal fun TripEndLine(label: String, isStart: Boolean) {
    val lineColor = AppColors.line
    val dotSize = 7.dp
    // Minimum intrinsic height makes the row only as tall as its tallest child, so the dot
    // column's fillMaxHeight matches the label's height instead of expanding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.height(IntrinsicSize.Min),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .width(dotSize)
                .fillMaxHeight()
                .drawBehind {
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    val stroke = 1.5.dp.toPx()
                    // Half the 7dp dot (3.5dp) plus 2dp of clearance, so the connector stops 2dp
                    // short of the dot's edge.
                    val gapPx = 3.5.dp.toPx() + 2.dp.toPx()
                    val inset = TRIP_ENDS_GAP.toPx()
                    if (isStart) {
                        // Runs from just below the dot to TRIP_ENDS_GAP past the row's bottom
                        // edge, drawing outside the box's own bounds.
                        drawLine(lineColor, Offset(cx, cy + gapPx), Offset(cx, size.height + inset), strokeWidth = stroke)
                    } else {
                        // Mirrors the start case, running from TRIP_ENDS_GAP above the row's top
                        // to just above the dot.
                        drawLine(lineColor, Offset(cx, -inset), Offset(cx, cy - gapPx), strokeWidth = stroke)
                    }
                },
        ) {
            if (isStart) PointDot(color = AppColors.brand, size = dotSize)
            else EndPointDot(size = dotSize)
        }
        Spacer(Modifier.size(9.dp))
        Text(
            text = label, style = WtType.caption,
            color = AppColors.ink,
            maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Builds the card's spoken summary as one comma-joined line. The tag may be
 * null. A loop is spoken as a bare "环线,<start>" instead of a from-to pair.
 */
fun tripCardSpoken(t: RecordedTrack, tag: String?, fuel: FuelBasis): String {
    val parts = mutableListOf<String>()
    parts += t.title
    if (tag != null) parts += tag
    parts += Fmt.dayTime(t.createdAt)
    // Null names become empty strings, so a missing name is treated the same as a blank one below.
    val ride = t.startName.orEmpty() to (t.endName.orEmpty())
    val (a, b) = ride
    // A route is spoken only when a start name exists. A non-loop ride without an end name adds
    // nothing; start "A" and end "B" give "从A到B".
    if (a.isNotEmpty()) {
        when {
            RideCredit.isLoop(t) -> parts += "环线,$a"
            b.isNotEmpty() -> parts += "从${a}到$b"
        }
    }
    parts += "里程 ${Fmt.rideKmValue(t.distanceM)} 公里"
    parts += "时长 ${spokenDuration(t.durationS)}"
    parts += "均速 ${t.avgSpeedKmh} 公里每小时"
    parts += "最高 ${t.maxSpeedKmh} 公里每小时"
    // The fuel cost is spoken only when FuelEstimate.text yields a value for this distance and
    // basis. distanceM is widened to Long for both calls.
    if (FuelEstimate.text(t.distanceM.toLong(), fuel) != null) {
        parts += "预估油费 ${FuelEstimate.spoken(t.distanceM.toLong(), fuel)}"
    }
    // The parts are joined by commas with no spaces, so they are spoken in the order they were
    // added above.
    return parts.joinToString(",")
}
