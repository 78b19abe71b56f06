/*
 * Draws a team progress column inside a constraint box. A translucent capsule holds the end
 * markers and a vertical track, and the track's fill rises from the bottom according to the
 * model's fill ratio. Pins are placed by stacked row and ratio, with a "+N" badge for hidden pins,
 * a column of notice and alert pills, and a detail panel beside the picked pin. The pin loop
 * stores each pin's centre in a map, and the pill overlap test and the picked pin panel both read
 * that map, so pins must be placed before either of those sections. Tapping a pin sets selected to
 * that user's id, and tapping the same pin again sets it back to null.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.common.CapFontScale
import cn.galnevia.app.ui.rally.HeaderSeg
import cn.galnevia.app.ui.rally.HeaderTone
import cn.galnevia.app.ui.rally.TeamBarLayout
import cn.galnevia.app.ui.rally.TeamBarModel
import cn.galnevia.app.ui.rally.TeamBarPhase
import cn.galnevia.app.ui.rally.TeamBarPin
import cn.galnevia.app.ui.rally.TeamColumnLayout
import cn.galnevia.app.ui.theme.AppColors

// Content of the team column: progress bar, pins, hidden count, notice pills and the picked pin's detail.
@Composable
internal fun BoxWithConstraintsScope.NaviTeamColumnBoxContent(
    barLeft: Float,
    frame: TeamColumnLayout.Frame,
    barW: Float,
    model: TeamBarModel,
    stacked: TeamBarLayout.Result,
    barRight: Float,
    trackTop: Float,
    trackLen: Float,
    density: Float,
    laneBottomDp: Float?,
    picked: TeamBarPin?,
    selected: MutableState<String?>,
) {
    // The scope's maxWidth is read here and used later to cap the width of the pill column.
    val containerW = maxWidth
    // The capsule's position and size come straight from the caller's dp floats: barLeft and
    // frame.topDp give the corner, and barW and frame.heightDp give the size.
    Box(modifier = Modifier
        .offset(
            x = barLeft.dp,
            y = frame.topDp.dp
        )
        .size(
            width = barW.dp,
            height = frame.heightDp.dp
        )
        .clip(CAPSULE)
        .background(AppColors.ink.copy(alpha = 0.85f))
        .border(
            width = 1.dp,
            color = AppColors.card.copy(alpha = 0.12f),
            shape = CAPSULE
        )
        .semantics {
            contentDescription = "队伍进度," + model.header
        }, contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = 6.dp)) {
            // In the RIDE phase the capsule shows a text marker at each end; in every other phase
            // it shows only a flag icon at the top.
            if (model.phase == TeamBarPhase.RIDE) {
                CapFontScale(
                    scale = 1.3f,
                    content = {
                        Text(text = "终", color = AppColors.card, fontSize = 10.sp)
                    }
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Flag,
                    contentDescription = "集合点",
                    modifier = Modifier.size(size = 12.dp),
                    tint = AppColors.card
                )
            }
        }
        if (model.phase == TeamBarPhase.RIDE) {
            Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp)) {
                CapFontScale(scale = 1.3f, content = {
                    Text(text = "起", color = AppColors.card, fontSize = 10.sp)
                })
            }
        }
        // The track begins 35dp below the capsule top, and its height is trackLen.
        Box(modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 35.dp)
            .size(
                width = TRACK_W,
                height = trackLen.dp
            )
            .clip(RoundedCornerShape(size = 2.dp))
            .background(color = AppColors.card.copy(alpha = 0.22f))) {
            // When fillRatio is null, no fill is drawn. Otherwise it is clamped to 0..1, so a
            // ratio of 1.4 fills the whole track, and 0.25 with a trackLen of 200 draws a 50dp bar
            // anchored at the bottom.
            val fill = model.fillRatio
            if (fill != null) {
                Box(modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .size(
                        width = TRACK_W,
                        height = (fill.toFloat().coerceIn(0.0f, 1.0f) * trackLen).dp
                    )
                    .background(color = AppColors.brandLight))
            }
        }
    }

    // Only pins whose user has a row in stacked.rowOf are drawn. They sort by isMe first (false
    // before true), then by descending row. Later composables draw on top, so the user's own pin
    // is drawn last, and row 0 is drawn after row 1.
    val sortedPins = model.pins.filter {
        stacked.rowOf.containsKey(it.info.userId)
    }.sortedWith(compareBy<TeamBarPin>({ it.info.isMe }, { -(stacked.rowOf[it.info.userId] ?: 0) }))
    val centerByUser = HashMap<String, Pair<Float, Float>>()
    for (pin in sortedPins) {
        val row = stacked.rowOf[pin.info.userId] ?: continue
        val size = TeamColumnLayout.pinSizeDp(pin.info.isMe)
        // Row 0 pins are centred on the bar. Any other row sits 3dp right of barRight, offset by
        // half the pin size; for example, barRight 40 and size 20 give cx 53.
        val cx = if (row == 0) barLeft + barW / 2.0f else barRight + 3.0f + size / 2.0f
        // The vertical position is trackTop plus the offset that TeamColumnLayout.yDp derives from
        // the pin's ratio and the track length.
        val cy = trackTop + TeamColumnLayout.yDp(pin.ratio, trackLen)
        centerByUser[pin.info.userId] = Pair(cx, cy)
        PinSprite(info = pin.info, density = density, xDp = cx, yDp = cy, onTap = {
            selected.value = if (selected.value == pin.info.userId) null else pin.info.userId
        })
    }
    // The badge is 20dp tall and placed 14dp above the frame top, so it overhangs the capsule's
    // upper edge.
    if (stacked.hidden > 0) {
        Box(
            modifier = Modifier
                .offset(
                    x = barLeft.dp,
                    y = (frame.topDp - 14.0f).dp
                )
                .size(
                    width = barW.dp,
                    height = 20.dp
                ),
            contentAlignment = Alignment.Center
        ) {
            // The visible text is only "+count"; the semantics label carries the longer spoken
            // form.
            Text(text = ("+" + stacked.hidden),
                 modifier = Modifier.semantics {
                                 contentDescription = "另有 " + stacked.hidden + " 人在竖条上放不下"
                             }.background(color = AppColors.ink.copy(alpha = 0.92f), shape = RoundedCornerShape(size = 9.dp)).border(width = 1.dp,
                             color = AppColors.card.copy(alpha = 0.2f),
                                 shape = RoundedCornerShape(size = 9.dp)).padding(horizontal = 7.dp, vertical = 1.dp),
                color = AppColors.card,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 15.sp)
        }
    }

    // The notice, if present, comes first with the WARN tone, followed by the model's alerts in
    // their original order.
    val segs = buildList<HeaderSeg> {
        val notice = model.notice
        if (notice != null) {
            add(HeaderSeg(notice, HeaderTone.WARN))
        }
        addAll(model.alerts)
    }
    if (segs.isNotEmpty()) {
        val pillTop = TeamColumnLayout.pillTopDp(frame.topDp, laneBottomDp)
        // The pill band height is estimated at 28dp per pill. For example, three pills starting at
        // pillTop 100 give a band from 100 to 184.
        val pillBandBottom = segs.size * 28.0f + pillTop
        // Move the pills further right when a second-row pin reaches into their height.
        val overlaps = sortedPins.any {
            // Only row 1 pins are tested. A pin with no stored centre gets Float.MAX_VALUE as its
            // top, so it never counts as overlapping. A pin of size 20 centred at 100 spans 90 to
            // 110, which intersects a band of 100 to 184.
            if ((stacked.rowOf[it.info.userId] ?: 0) == 1) {
                val pinTop = (centerByUser[it.info.userId]?.second ?: Float.MAX_VALUE) - TeamColumnLayout.pinSizeDp(it.info.isMe) / 2.0f
                pinTop < pillBandBottom && pinTop + TeamColumnLayout.pinSizeDp(it.info.isMe) > pillTop
            } else {
                false
            }
        }
        // The pills start 6dp right of the bar, plus another 32dp when a row 1 pin overlaps their
        // band.
        val pillStart = barRight + 6.0f + (if (overlaps) 32.0f else 0.0f)
        // The pills are spaced 4dp apart, and their width is capped so they end 8dp before the
        // container's right edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(space = 4.dp),
            modifier = Modifier
                .offset(
                    x = pillStart.dp,
                    y = pillTop.dp
                )
                .widthIn(
                    max = containerW - pillStart.dp - 8.dp
                )
        ) {
            CapFontScale(
                scale = 1.5f,
                content = {
                    NoticePills(segs)
                }
            )
        }
    }
    // The panel is drawn only when a pin is picked and that pin was placed above; a picked pin
    // without a row has no centre, so nothing is drawn.
    picked?.let { pick ->
        centerByUser[pick.info.userId]?.let { centre ->
            val row = stacked.rowOf[pick.info.userId] ?: 0
            val size = TeamColumnLayout.pinSizeDp(pick.info.isMe)
            // For a row 0 pin, the panel starts 6dp right of the bar. For any other row, it starts
            // 6dp right of the pin's right edge, which is the centre x plus half the pin size.
            val left = (if (row == 0) barRight else centre.first + size / 2.0f) + 6.0f
            val d = LocalDensity.current
            // The policy is remembered with density, left and centre as keys, so it is rebuilt
            // whenever the pin moves or the density changes.
            val measurePolicy = remember(d, left, centre) {
                MeasurePolicy { measurables, constraints ->
                    val x = with(d) { left.dp.roundToPx() }
                    // The detail panel may use the width left after x and an 8dp right margin. The
                    // result is floored at 0, so a pin near the right edge yields zero width
                    // rather than a negative constraint.
                    val detailMaxW = (constraints.maxWidth - x - with(d) { 8.dp.roundToPx() }).coerceAtLeast(0)
                    val placeables = measurables.map {
                        it.measure(constraints.copy(minWidth = 0, maxWidth = detailMaxW, minHeight = 0))
                    }
                    // The panel is centred vertically on the pin's centre by subtracting half of
                    // each placeable's height. The layout takes the full incoming constraints so
                    // that these absolute coordinates stay valid.
                    val cy = with(d) { centre.second.dp.roundToPx() }
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeables.forEach { it.place(x, cy - it.height / 2) }
                    }
                }
            }
            Layout(modifier = Modifier.fillMaxSize(), content = {
                CapFontScale(scale = 1.5f, content = {
                    PickedPinContent(
                        pick,
                        selected
                    )
                })
            }, measurePolicy = measurePolicy)
        }
    }
}
