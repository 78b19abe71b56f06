/*
 * Renders one ride's stats as a row of TripStat cells: distance, duration, average speed, top
 * speed and, when FuelEstimate can produce one, an estimated fuel cost. Each cell gets a label, a
 * shown value, an optional unit and a separate spoken description.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.FuelEstimate
import cn.galnevia.app.data.RecordedTrack

/** 行程统计一行:里程/时长/均速/最高/预估油费(无法估算时省略油费段)。 */
@Composable
internal fun TripStatsRow(track: RecordedTrack, basis: FuelBasis) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top) {
        // 里程:汇总卡片口径(见 Fmt.rideKmValue)。
        val rideKm = Fmt.rideKmValue(track.distanceM)
        TripStat("里程", rideKm, "km", "里程 $rideKm 公里")
        // Duration passes no unit, and its spoken text comes from spokenDuration rather than the
        // displayed Fmt.hm string.
        TripStat("时长", Fmt.hm(track.durationS), null, "时长 ${spokenDuration(track.durationS)}")
        TripStat("均速", "${track.avgSpeedKmh}", "km/h", "均速 ${track.avgSpeedKmh} 公里每小时")
        TripStat("最高", "${track.maxSpeedKmh}", "km/h", "最高 ${track.maxSpeedKmh} 公里每小时")
        // 预估油费随里程变(FuelEstimate);无法估算时不显示。
        FuelEstimate.text(track.distanceM.toLong(), basis)?.let {
            // Runs only when text returned non-null; spoken is called with the same distance and
            // basis to build the screen-reader wording.
            TripStat("预估油费", it, "元", "预估油费 ${FuelEstimate.spoken(track.distanceM.toLong(), basis)}")
        }
    }
}
