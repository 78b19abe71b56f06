/*
 * Shows route segment details in Compose. SegMeta measures its distance and duration text against
 * the width it is given, and picks either one joined line or two stacked lines. SegmentRowsHarness
 * draws the same sample segments twice: once at full width, and once inside a 200dp box, so
 * SegMeta renders at both widths. OpinionButton is a compact text button with a tinted icon and
 * label.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RoadClass
import cn.galnevia.app.data.RouteSegment
import cn.galnevia.app.ui.theme.AppColors

/**
 * Merged over LocalTextStyle so only the font size changes, and the same style is used both to
 * measure and to draw.
 */
private val SEG_META_STYLE = TextStyle(fontSize = 13.sp)

@Composable
internal fun SegMeta(
    seg: RouteSegment,
    stacked: Boolean = false,
) {
    val km = Fmt.km(seg.distanceM)
    val min = Fmt.duration(seg.durationS)
    val text = "$km · $min"
    val base = LocalTextStyle.current.merge(SEG_META_STYLE)
    // stacked only tightens the line height. Whether the text splits into two lines is decided by
    // the width check alone.
    val narrow = if (stacked) base.copy(lineHeight = 18.sp) else base
    val measurer = rememberTextMeasurer()
    BoxWithConstraints {
        // Both this value and the measured width are in pixels, so they compare directly.
        val maxWidthPx = constraints.maxWidth
        // The text is measured as a single line. If it is even one pixel wider than the box, the
        // stacked branch is taken.
        val fits = measurer.measure(text, style = narrow, maxLines = 1).size.width <= maxWidthPx
        // 一行放不下时，距离与时长分两行显示。
        if (fits) {
            Text(text, color = AppColors.sub, style = narrow, maxLines = 1)
        } else {
            // This branch drops the separator and the one-line limit, so each part can still wrap
            // if it is too wide on its own.
            Column {
                Text(km, color = AppColors.sub, style = narrow)
                Text(min, color = AppColors.sub, style = narrow)
            }
        }
    }
}

@Composable
fun SegmentRowsHarness() {
    // For example, 2,160 s is 36 minutes and 45,300 s is 12 h 35 min. The fourth entry has a null
    // origin, so only its meta line appears.
    val segs = listOf(
        RouteSegment(
            seq = 1,
            roadClass = RoadClass.national,
            distanceM = 19_000,
            durationS = 2_160,
        ) to "临安区 → 太湖源镇",
        RouteSegment(
            seq = 2,
            roadClass = RoadClass.expressway,
            distanceM = 93_000,
            durationS = 9_660,
        ) to "绩溪县华阳镇 → 歙县徽城镇",
        RouteSegment(
            seq = 3,
            roadClass = RoadClass.provincial,
            distanceM = 612_000,
            durationS = 45_300,
        ) to "阿坝藏族羌族自治州马尔康市 → 甘孜藏族自治州康定市",
        RouteSegment(
            seq = 4,
            roadClass = RoadClass.national,
            distanceM = 8_000,
            durationS = 40,
        ) to null,
    )
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Card("分段") {
            Column {
                segs.forEach { (seg, origin) ->
                    if (origin != null) Text(origin)
                    SegMeta(seg)
                }
            }
        }
        Text("窄列 200dp", color = AppColors.sub, fontSize = 12.sp)
        // The 200dp limit reaches SegMeta's constraints, so longer entries can fall into the
        // stacked branch here.
        Box(Modifier.width(200.dp)) {
            Card("分段") {
                Column {
                    segs.forEach { (seg, origin) ->
                        if (origin != null) Text(origin)
                        SegMeta(seg)
                    }
                }
            }
        }
    }
}

/**
 * tooltip is used only as the icon's content description. Icon and label take tint directly, so
 * their color does not follow the enabled state.
 */
@Composable
internal fun OpinionButton(
    icon: ImageVector,
    label: String,
    tooltip: String,
    tint: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Icon(icon, contentDescription = tooltip, tint = tint, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(label, color = tint)
    }
}
