package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable

import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.RecordedTrack

/** 置顶三项的内容(按 id 分发)。 */
internal fun TripSectionContent(
    reportMonthM: Long?,
    onReport: () -> Unit,
    rides: Int,
    totalM: Long,
    tracks: List<RecordedTrack>,
    loggedIn: Boolean,
    fuel: FuelBasis,
    showFuelInfo: Boolean,
    autoRecord: Boolean,
    onAutoRecord: (Boolean) -> Unit
): @Composable (id: String) -> Unit = { id ->
    when (id) {
        "report" -> RideReportEntryCard(reportMonthM, onReport)
        "overall" -> TripOverallCard(rides, totalM, tracks.size, loggedIn, fuel, showFuelInfo)
        else -> AutoRecordCard(autoRecord, onAutoRecord)
    }
}
