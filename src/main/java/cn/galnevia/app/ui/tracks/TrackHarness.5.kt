/*
 * Renders a self-checking screen for TrackMath.pauseCount. A fixed table of scenarios is run
 * through pauseCount once per composition; each scenario holds a label, an expected count and a
 * point list built by pausePath. The results feed a summary line and one row per case. A match is
 * coloured with AppColors.brand and a mismatch with danger tones. Nothing is kept between
 * recompositions, so each recomposition rebuilds the points and counts them again.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/**
 * Pause test harness: lists pause scenarios (name, expected count, points), runs
 * TrackMath.pauseCount on each and shows the expected and measured counts with pass or fail.
 */
@Composable
fun TrackPauseHarness() {
    // Per the case labels, the first number in each PauseStep is the seconds since the previous
    // point and the second is the metres moved. The exactly-60-seconds case expects 1, which
    // checks that the bound is inclusive. The 3 km case and the case whose step carries true both
    // expect 0.
    val cases = listOf(
            Triple("两次 90 秒(位移 7m / 6m)", 2, pausePath(listOf(
                PauseStep(1, 8.0), PauseStep(90, 7.0), PauseStep(1, 8.0),
                PauseStep(1, 8.0), PauseStep(90, 6.0), PauseStep(1, 8.0),
            ))),
            Triple("一次 45 秒(位移 7m)", 0, pausePath(listOf(
                PauseStep(1, 8.0), PauseStep(45, 7.0), PauseStep(1, 8.0),
            ))),
            Triple("5 分钟但位移 3km(信号中断)", 0, pausePath(listOf(
                PauseStep(1, 8.0), PauseStep(300, 3000.0), PauseStep(1, 8.0),
            ))),
            Triple("正好 60 秒(位移 8m)", 1, pausePath(listOf(
                PauseStep(1, 8.0), PauseStep(60, 8.0), PauseStep(1, 8.0),
            ))),
            Triple("90 秒但那一对是定位跳变断点", 0, pausePath(listOf(
                PauseStep(1, 8.0), PauseStep(90, 7.0, true), PauseStep(1, 8.0),
            ))),
    )
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
    ) {
        Text("停顿次数 · TrackMath.pauseCount", color = AppColors.ink, style = WtType.title)
        // The caption states the rule the cases encode: a gap of at least 60 seconds with under 30
        // metres moved counts once, and larger moves are treated as signal loss rather than a
        // pause.
        Text(
            "判据(用户 2026-09-26 / P12):相邻两点时差 ≥ 60 秒且位移 < 30 米记一次;位移大的是信号中断,不算。",
            color = AppColors.sub,
            style = WtType.caption,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
        )
        // (name, expected, actual)
        val results = cases.map { (name, expected, points) ->
            Triple(name, expected, TrackMath.pauseCount(points))
        }
        // Counts the cases whose expected and actual values differ; with the five cases here, two
        // failures give "FAIL  2/5" and zero failures give "PASS  5/5".
        val mismatches = results.count { it.second != it.third }
        Text(
            if (mismatches == 0) "PASS  ${results.size}/${results.size}" else "FAIL  $mismatches/${results.size} 条不对",
            color = if (mismatches == 0) AppColors.brand else AppColors.danger,
            style = WtType.title.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(bottom = 10.dp),
        )
        for ((name, expected, actual) in results) {
            val pass = expected == actual
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
            ) {
                Text(
                    if (pass) "PASS" else "FAIL",
                    color = if (pass) AppColors.brand else AppColors.danger,
                    style = WtType.caption.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(end = 8.dp),
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(name, color = AppColors.ink, style = WtType.body)
                    // A passing row shows only the actual count, while a failing row shows the
                    // expected count beside the actual one, in dangerDeep.
                    Text(
                        if (pass) "= $actual" else "期望 $expected · 实得 $actual",
                        color = if (pass) AppColors.sub else AppColors.dangerDeep,
                        style = WtType.caption,
                    )
                }
            }
        }
    }
}
