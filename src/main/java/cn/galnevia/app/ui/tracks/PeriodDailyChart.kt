/*
 * Shows a daily-distance card header with a km unit label above a full-width, 150 dp bar chart of
 * the summary's bars drawn for the given kind.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.RideReportKind
import cn.galnevia.app.data.RideReportSummary

@Composable
internal fun PeriodDailyChart(s: RideReportSummary, kind: RideReportKind) {
  ReportCardHead("每日里程", "km")
  RideReportBarChart(s.bars, kind, Modifier.fillMaxWidth().height(150.dp))
}
