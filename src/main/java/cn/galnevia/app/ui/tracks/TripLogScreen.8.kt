/*
 * Builds one trip statistic cell for a row and formats trip-log text: a spoken duration and month
 * groups of recorded tracks. TripStat puts a fixed-height value box, with an optional smaller
 * unit, above a small label. monthsOf sorts tracks newest first, buckets them by calendar month,
 * then builds a label and summary for each bucket.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.ui.common.FitText
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

import java.util.Calendar

/** 统计格里数字的字样：正文加粗一档。 */
private val TRIP_STAT_VALUE = WtType.body.copy(fontWeight = FontWeight.SemiBold)

/** 单位相对数字的字号。 */
private val UNIT_EM = 0.73333335f.em

@Composable
internal fun RowScope.TripStat(label: String, value: String, unit: String?, description: String) {
    // weight(1f) gives each cell an equal share of the row, and clearAndSetSemantics replaces the
    // children's semantics so accessibility services read only description.
    Column(
        modifier = Modifier
            .weight(1f)
            .clearAndSetSemantics { contentDescription = description },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 有无 unit 的格混排时数字基线会不齐：
        // 留一个正文 lineHeight 高的盒子，数字贴底，各格同高。
        with(LocalDensity.current) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(TRIP_STAT_VALUE.lineHeight.toDp()),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // 单位前用 hair space 隔开
                FitText(
                    buildAnnotatedString {
                        append(value)
                        // With a null unit only the value is appended, in the base style.
                        if (unit != null)
                            withStyle(
                                SpanStyle(
                                    color = AppColors.sub,
                                    fontSize = UNIT_EM,
                                    fontWeight = FontWeight.Normal,
                                ),
                            ) {
                                append("\u200A")
                                append(unit)
                            }
                    },
                    TRIP_STAT_VALUE,
                    AppColors.ink,
                    minScale = 0.6f,
                )
            }
        }
        Spacer(Modifier.size(3.dp))
        // The label may shrink to 70% before fitting, while the value stops at 60%.
        FitText(label, WtType.micro, AppColors.sub, minScale = 0.7f)
    }
}

/** 给语音播报用的时长：不足一分钟念秒，否则念小时和分钟。 */
internal fun spokenDuration(seconds: Int): String {
    // Negative input is clamped, so -5 reads "0 秒".
    val s = seconds.coerceAtLeast(0)
    if (s < 60) return "$s 秒"
    val hours = s / 3600
    // For 3725 this gives 1 hour and 2 minutes, so the result is "1 小时 2 分钟"; the leftover 5
    // seconds are dropped.
    val minutes = s % 3600 / 60
    return if (hours > 0) "$hours 小时 $minutes 分钟" else "$minutes 分钟"
}

/**
 * 按月分组，最新月在前；key 为 yyyy-MM。
 */
internal fun List<RecordedTrack>.monthsOf(): List<MonthGroup> {
    // 按创建时间倒序
    val sorted = sortedByDescending { it.createdAt }
    val keys = mutableListOf<String>()
    val buckets = mutableMapOf<String, MutableList<RecordedTrack>>()
    // A single Calendar in the default time zone is reused for every track, so month boundaries
    // follow the device's zone.
    val cal = Calendar.getInstance()
    for (track in sorted) {
        cal.timeInMillis = track.createdAt
        // Calendar.MONTH is zero-based, hence +1.
        val key = Fmt.num("%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        // Because the tracks are sorted descending, a key is first seen at its newest track, so
        // keys stays newest-month-first and each bucket stays newest-first.
        if (key !in buckets) {
            keys.add(key)
            buckets[key] = mutableListOf()
        }
        buckets[key]!!.add(track)
    }
    // An empty input gives an empty list, and no bucket is ever empty, so month.first() is always
    // valid.
    return keys.map { key ->
        val month = buckets[key]!!
        cal.timeInMillis = month.first().createdAt
        val year = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        // The summary is the track count plus the summed distanceM, passed through Fmt.rideKm.
        MonthGroup(
            key = key,
            label = "${year}年${m}月",
            summary = "${month.size}次 · ${Fmt.rideKm(month.sumOf { it.distanceM })}",
            tracks = month,
        )
    }
}
