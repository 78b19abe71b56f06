/*
 * Formats share-card text from yyyyMMdd integers, which are split into year, month and day by
 * division and modulo. Dotted date forms pad month and day to two digits, while the Chinese forms
 * print them unpadded. Duration, lean and the "since" line have their own fallback rules.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.RideReportKind
import cn.galnevia.app.data.RideReportText
import kotlin.math.roundToLong

/**
 * 分享卡文案规则。
 */
object RideReportCardText {

    /**
     * Pads single digits only: 3 → "03", 12 → "12".
     */
    private fun two(n: Int): String = if (n < 10) "0$n" else "$n"

    /** 卡顶标题；日期均为 yyyyMMdd 整数。 */
    fun title(kind: RideReportKind, start: Int, end: Int): String {
        // For example, 20241231 splits into 2024, 12 and 31.
        val sy = start / 10000
        val sm = (start / 100) % 100
        val sd = start % 100
        val ey = end / 10000
        val em = (end / 100) % 100
        val ed = end % 100
        return when (kind) {
            RideReportKind.DAY -> "$sy 年 $sm 月 $sd 日 · 骑行日报"
            // Crossing a year gives full dotted dates at both ends, e.g. 20241230–20250105 →
            // "2024.12.30 – 2025.01.05 · 骑行周报". Crossing a month repeats the month, and within one
            // month only the days differ.
            RideReportKind.WEEK -> when {
                sy != ey -> "$sy.${two(sm)}.${two(sd)} – $ey.${two(em)}.${two(ed)} · 骑行周报"
                sm != em -> "$sy 年 $sm 月 $sd 日 – $em 月 $ed 日 · 骑行周报"
                else -> "$sy 年 $sm 月 $sd – $ed 日 · 骑行周报"
            }
            RideReportKind.MONTH -> "$sy 年 $sm 月 · 骑行月报"
            RideReportKind.YEAR -> "$sy 年 · 骑行年报"
        }
    }

    /** 照片版日期文案；周报跨年时结束日期带年份。 */
    fun photoDate(kind: RideReportKind, start: Int, end: Int): String {
        val sy = start / 10000
        val sm = (start / 100) % 100
        val sd = start % 100
        val ey = end / 10000
        val em = (end / 100) % 100
        val ed = end % 100
        return when (kind) {
            RideReportKind.DAY -> "$sy.${two(sm)}.${two(sd)} · 日报"
            // A week inside one year omits the end year: 20240429–20240505 → "2024.04.29 – 05.05 ·
            // 周报".
            RideReportKind.WEEK -> "$sy.${two(sm)}.${two(sd)} – ${if (sy != ey) "$ey." else ""}${two(em)}.${two(ed)} · 周报"
            RideReportKind.MONTH -> "$sy.${two(sm)} · 月报"
            RideReportKind.YEAR -> "$sy · 年报"
        }
    }

    /** 英雄区顶部标签；年报版是 "<年> · 你骑了"。 */
    fun heroLabel(kind: RideReportKind, style: RideReportCardStyle, start: Int): String =
        if (style == RideReportCardStyle.ANNUAL) "${start / 10000} · 你骑了" else RideReportText.heroLabel(kind)

    /** "从 … 开始记录"：最早记录日在该年内时给出月日，否则为 null。 */
    fun since(earliest: Int?, year: Int): String? {
        // With earliest 20240315 and year 2024 this returns "从 3 月 15 日开始记录"; a null date or
        // another year returns null.
        val e = earliest?.takeIf { it / 10000 == year } ?: return null
        return "从 ${(e / 100) % 100} 月 ${e % 100} 日开始记录"
    }

    /** 左/右最大倾角；缺失按 0°。 */
    fun lean(l: Int?, r: Int?): String = "${l ?: 0}°/${r ?: 0}°"

    /** 骑行时长：非日报且满一小时时取整到小时，否则交给 PhotoCardSpec 分段。 */
    fun durationParts(seconds: Long, kind: RideReportKind): List<PhotoCardSpec.Part> =
        if (kind == RideReportKind.DAY || seconds < 3600) PhotoCardSpec.durationParts(seconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        else listOf(PhotoCardSpec.Part((seconds.toDouble() / 3600).roundToLong().toString(), "小时"))
}
