/*
 * Renders a day's ride card: a header with the summary's ride count and top vehicle name, then one
 * trip line per row, passing the open and delete callbacks through unchanged.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.RideLedgerEntry
import cn.galnevia.app.data.RideReportSummary
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun DayContentRides(s: RideReportSummary, rows: List<ReportRideRow>, compact: Boolean, onOpenTrack: (String) -> Unit, onDelete: (RideLedgerEntry) -> Unit) {
  ReportCardHead("这一天的 ${s.rides} 趟", s.topVehicleName)
  Column {
    rows.forEachIndexed { i, r ->
      if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(AppColors.line))
      ReportTripLine(r, compact, onOpenTrack, onDelete)
    }
  }
}
