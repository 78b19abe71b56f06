/*
 * Shows the top-month card header, with a null subtitle when top is null, over a 150 dp year bar
 * chart.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.RideReportKind
import cn.galnevia.app.data.RideReportSummary
import cn.galnevia.app.data.RideReportText

@Composable
internal fun YearMonthChart(top: Int?, s: RideReportSummary) {
  // top must index s.bars; key % 100 keeps the last two digits, so a key ending in 07 reads 7.
  ReportCardHead("骑得最多的月份", top?.let { "${s.bars[it].key % 100} 月 · ${RideReportText.km(s.bars[it].distanceM)} km" })
  RideReportBarChart(s.bars, RideReportKind.YEAR, Modifier.fillMaxWidth().height(150.dp))
}
