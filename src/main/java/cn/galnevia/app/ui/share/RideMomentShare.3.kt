/*
 * Renders the elevation section of a ride share card and builds the card's list of label and value
 * stats. CardElevationBlock rounds the profile's highest and lowest readings once, then uses them
 * in both the visible header and the spoken description above the chart. cardStats returns the
 * stats in display order, and which pairs it includes depends on the card kind and the speed flag.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.ElevationProfileView

@Composable
internal fun CardElevationBlock(profile: ElevationProfile) {
    // With Math.round, half values round up, so a maximum of 1234.5 shows as 1235.
    val maxM = Math.round(profile.maxM).toInt()
    val minM = Math.round(profile.minM).toInt()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.bg, RoundedCornerShape(12.dp))
            .padding(10.dp)
            .semantics(mergeDescendants = true) {
                // Because the descendants are merged, screen readers announce the header and chart
                // as one node with this summary.
                contentDescription = "海拔剖面,最高 $maxM 米,最低 $minM 米"
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "海拔", color = AppColors.sub, style = WtType.micro)
            // The weighted spacer takes the free width, which pushes the readings to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = "最高 $maxM · 最低 $minM m",
                color = AppColors.ink,
                maxLines = 1,
                style = WtType.micro.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        ElevationProfileView(
            profile = profile,
            height = 56.dp,
            showAltLabels = true,
        )
    }
}

/**
 * The list order is duration, ascent, the kind-specific item, then speeds, so a saved ride with no
 * pause count and no speed gives two pairs.
 */
internal fun cardStats(d: RideCardData): List<Pair<String, String>> = buildList {
    add("时长" to Fmt.hm(d.durationS))
    add("爬升" to "${d.ascentM}m")
    // 骑行态在未单独展示海拔时补一项海拔读数（无读数显示"—"）；存档态列出停顿次数。
    when (d.kind) {
        RideCardKind.RIDING ->
            if (d.elevationShown == null) add("海拔" to (Fmt.reading(d.altitudeM)?.let { "${it}m" } ?: "—"))
        // When pauseCount is null, the item is left out, with no placeholder.
        RideCardKind.SAVED -> d.pauseCount?.let { add("停顿" to "${it}次") }
    }
    // Both speed pairs are added together or not at all.
    if (d.showSpeed) {
        add("均速" to "${d.avgSpeedKmh}km/h")
        add("最高" to "${d.maxSpeedKmh}km/h")
    }
}
