package cn.galnevia.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Display strings for the ride report.
 */
object RideReportText {
    const val DELETE_MENU = "从报告中删除"
    const val DELETE_MESSAGE = "只从骑行报告里去掉,轨迹和生涯累计不变。"
    const val DELETE_TITLE = "从报告中删除这一趟?"

    /** "12.3" — metres as km with one decimal, no grouping. */
    fun tenth(m: Long): String {
        // Rounds half up on the magnitude to tenths of a km, e.g. 12_345 m gives (12_345 + 50) /
        // 100 = 123, shown as "12.3".
        val t = (abs(m) + 50) / 100
        // The sign appears only when the rounded magnitude is nonzero, so -40 m reads "0.0" and
        // never "-0.0".
        return "${if (m < 0 && t > 0) "-" else ""}${t / 10}.${t % 10}"
    }

    /** "1,234" — thousands grouped. */
    fun grouped(n: Long): String {
        val s = abs(n).toString()
        val b = StringBuilder()
        s.forEachIndexed { i, ch ->
            if (i > 0 && (s.length - i) % 3 == 0) b.append(',')
            b.append(ch)
        }
        return "${if (n < 0) "-" else ""}$b"
    }

    /**
     * Metres as km. Below 1000 km one decimal is shown; from there on the value
     * is rounded to whole km and grouped, as [barValue] does. 999.95 rounds across.
     */
    fun km(m: Long): String {
        val mm = max(0, m)
        // The cut sits at 999_950 because tenth would render that as "1000.0". Here 999_949 gives
        // "999.9" and 999_950 gives (999_950 + 500) / 1000 = "1,000".
        return if (mm < 999_950) tenth(mm) else grouped((mm + 500) / 1000)
    }

    /**
     * A bar/axis value in km: one decimal below 9.95 km, whole grouped km above.
     */
    fun barValue(m: Long): String =
        if (m < 9_950) tenth(max(0, m)) else grouped((m + 500) / 1000)

    /** "1,234" — a grouped value with no unit. */
    fun meters(v: Long): String = grouped(v)

    /**
     * Seconds of riding: seconds below one minute, otherwise hours and/or minutes.
     */
    fun duration(seconds: Long): String {
        val s = max(0, seconds)
        // Below one minute only seconds show. Above that, leftover seconds are dropped, not
        // rounded.
        if (s < 60) return "$s 秒"
        val h = s / 3600
        // Example: 3_725 s gives h = 1 and min = 2, which reads "1 小时 2 分".
        val min = (s % 3600) / 60
        return when {
            h == 0L -> "$min 分钟"
            min == 0L -> "$h 小时"
            else -> "$h 小时 $min 分"
        }
    }

    /**
     * Axis value for a seconds bar: from one hour up, rounded to whole hours;
     * below that, the same text as [duration].
     */
    fun hours(seconds: Long): String =
        if (seconds >= 3600) "${(seconds / 3600.0).roundToLong()} 小时" else duration(seconds)

    /** 20260724 → "7 月 24 日". */
    fun monthDay(k: Int): String =
        "${k / 100 % 100} 月 ${k % 100} 日"

    private val WEEKDAY_ZH =
        listOf("一", "二", "三", "四", "五", "六", "日")

    /** "周一"…"周日" for a yyyyMMdd day key; an invalid key reads as Monday. */
    fun weekday(k: Int): String {
        val dow = try {
            // LocalDate.of throws for an impossible date such as month 13, and the catch turns
            // that into Monday.
            LocalDate.of(k / 10000, k / 100 % 100, k % 100).dayOfWeek.value
        } catch (_: Throwable) {
            1
        }
        // dayOfWeek.value runs 1 (Monday) to 7 (Sunday). The mod keeps the index within the list.
        return "周${WEEKDAY_ZH[(dow - 1).mod(7)]}"
    }

    /**
     * The headline for the period being viewed: "7 月 22 日 · 周三" /
     * "7 月 20 – 26 日" / "2026 年 6 月" / "2026 年".
     *
     * For a day or a week within one year, the year prefix drops when it is
     * [today]'s own year.
     */
    fun periodTitle(kind: RideReportKind, start: Int, end: Int, today: Int): String {
        val sy = start / 10000
        val ey = end / 10000
        val py = today / 10000
        val sm = start / 100 % 100
        val em = end / 100 % 100
        val sd = start % 100
        val ed = end % 100
        // The year is shown only when it differs from today's year.
        fun year(y: Int) = if (y != py) "$y 年 " else ""
        return when (kind) {
            RideReportKind.DAY ->
                "${year(sy)}$sm 月 $sd 日 · ${weekday(start)}"
            // A week crossing New Year always names both years, whatever today is.
            RideReportKind.WEEK ->
                if (sy != ey)
                    "$sy 年 $sm 月 $sd 日 – $ey 年 $em 月 $ed 日"
                else if (sm == em) "${year(sy)}$sm 月 $sd – $ed 日"
                else "${year(sy)}$sm 月 $sd 日 – $em 月 $ed 日"
            // Month and year titles always carry the year.
            RideReportKind.MONTH -> "$sy 年 $sm 月"
            RideReportKind.YEAR -> "$sy 年"
        }
    }

    /** The text shown when a period holds no rides. */
    fun emptyTitle(kind: RideReportKind): String = when (kind) {
        RideReportKind.DAY -> "这一天还没有骑行记录"
        RideReportKind.WEEK -> "这一周还没有骑行记录"
        RideReportKind.MONTH -> "这个月还没有骑行记录"
        RideReportKind.YEAR -> "这一年还没有骑行记录"
    }

    /** Sheet title for the share flow. */
    fun shareTitle(kind: RideReportKind): String = when (kind) {
        RideReportKind.DAY -> "分享这一天"
        RideReportKind.WEEK -> "分享这一周"
        RideReportKind.MONTH -> "分享这个月"
        RideReportKind.YEAR -> "分享年报"
    }

    /** Label over the period's total distance. */
    fun heroLabel(kind: RideReportKind): String = when (kind) {
        RideReportKind.DAY -> "当日里程"
        RideReportKind.WEEK -> "周总里程"
        RideReportKind.MONTH -> "月总里程"
        RideReportKind.YEAR -> "年总里程"
    }

    /** Short segment label for a period kind. */
    fun segment(kind: RideReportKind): String = when (kind) {
        RideReportKind.DAY -> "日"
        RideReportKind.WEEK -> "周"
        RideReportKind.MONTH -> "月"
        RideReportKind.YEAR -> "年"
    }

    /**
     * Note on when recording started, naming the months of that year without data.
     */
    fun startNote(earliest: Int): String {
        // The key is yyyyMMdd. Months before the start month are listed as having no data.
        val y = earliest / 10000
        val m = earliest / 100 % 100
        val d = earliest % 100
        val head = "从 $y 年 $m 月 $d 日开始记录"
        return when (m) {
            1 -> "$head。"
            2 -> "$head,1 月没有数据。"
            else -> "$head,1–${m - 1} 月没有数据。"
        }
    }

    /** "15 省 · 42 市". */
    fun litCount(provinces: Int, cities: Int): String =
        listOfNotNull(
            if (provinces > 0) "$provinces 省" else null,
            if (cities > 0) "$cities 市" else null,
        ).joinToString(" · ")

    /** Left-lean / right-lean on one row; a single dash when neither is known. */
    fun lean(l: Int?, r: Int?): String =
        if (l == null && r == null) "—" else "${l?.let { "$it°" } ?: "—"} / ${r?.let { "$it°" } ?: "—"}"

    /** How many days of the recorded span hold data. */
    fun recordSpan(span: Int, days: Int): String = "记录期 $span 天里的 $days 天"

    /** The vehicle footnote under a ranking, omitting whatever we don't know. */
    fun vehicleLine(lead: String, km: Long?, days: Int?): String =
        (listOf(lead) + listOfNotNull(km?.let { "${RideReportText.km(it)} km" }, days?.let { "$days 天" }))
            .joinToString(" · ")

    /** Day and ride count for the farthest ride; null without a day. */
    fun farthestSub(day: Int?, rides: Int?): String? {
        if (day == null) return null
        val at = monthDay(day)
        return "$at${rides?.let { " · $it 趟" } ?: ""}"
    }

    /** "本月 123.4 km". */
    fun entryMonth(m: Long) = "本月 ${km(m)} km"

    /** Start and end clock times of an entry in its own zone, else in [fallback]. */
    fun timeRange(e: RideLedgerEntry, fallback: ZoneId): String {
        // The entry's own zone wins. The fallback is used when zoneOf gives null.
        val z = RideReport.zoneOf(e.tz) ?: fallback
        fun hm(ms: Long) =
            Instant.ofEpochMilli(ms).atZone(z).let { "%02d:%02d".format(it.hour, it.minute) }
        return "${hm(e.startedAt)} – ${hm(e.endedAt)}"
    }

    /**
     * Caption under a ranked vehicle: "current vehicle" when it is the one in use,
     * otherwise the most-ridden line for a week or a month.
     */
    fun vehicleCaption(kind: RideReportKind, topVehicleId: String?, currentVehicleId: String?): String =
        if (topVehicleId != null && topVehicleId == currentVehicleId) "当前车辆"
        else if (kind == RideReportKind.WEEK) "这一周骑得最多"
        else "这个月骑得最多"

    /**
     * The axis label under slot [i]. Sparse for days of a month: the 1st, every
     * fifth day below 30, and the last slot.
     */
    fun tickLabel(kind: RideReportKind, i: Int, b: RideReportBar, count: Int): String? =
        when (kind) {
            RideReportKind.DAY, RideReportKind.MONTH -> {
                val d = b.key % 100
                // && binds tighter than ||. In a 31-day month the labels are 1, 5, 10, 15, 20, 25
                // and 31. In a 30-day month, 30 comes only from the last-slot rule.
                if (d == 1 || d % 5 == 0 && d < 30 || i == count - 1) d.toString() else null
            }
            // Each of a week's bars is labelled with its weekday.
            RideReportKind.WEEK -> listOf("一", "二", "三", "四", "五", "六", "日")[i % 7]
            // The key's last two digits are the month number.
            RideReportKind.YEAR -> "${b.key % 100}月"
        }
}
