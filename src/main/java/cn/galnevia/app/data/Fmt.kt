/*
 * Formats distances, durations, clock readings and ISO timestamps into display strings, mostly
 * with Chinese labels. Every number goes through num with Locale.ROOT, so decimals always use a
 * dot. The ride-distance helpers share one rounding path in rideKmValue, which switches to whole
 * kilometres at RIDE_KM_WHOLE_FROM_M. The timestamp helpers share the private parse and fall back
 * to the raw input or null when parsing fails.
 */
package cn.galnevia.app.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Fmt {
    /** Locale.ROOT 格式化：裸 String.format 在部分 locale 下十进制分隔符为 `,`。
     *  本项目文案统一用英文小数点。 */
    fun num(pattern: String, vararg args: Any?): String =
        String.format(Locale.ROOT, pattern, *args)

    /** 超过此距离不显示。 */
    const val AWAY_LABEL_MAX_KM = 1000.0

    /** 报告里"距你"是否值得显示：大于 [AWAY_LABEL_MAX_KM] 的不显示。 */
    fun showAway(km: Double): Boolean = km.isFinite() && km <= AWAY_LABEL_MAX_KM

    /** 距定点用户的距离文案——过远/未知返回 null 以不显示。 */
    fun awayLabel(km: Double): String? {
        if (!showAway(km)) return null
        // Distances under 1 km get a fixed label; others are rounded to whole km, for example 12.6
        // becomes "距你约 13km".
        return if (km < 1.0) "就在附近" else "距你约 ${Math.round(km)}km"
    }
    fun km(meters: Int): String = num("%.0fkm", meters / 1000.0)

    fun duration(seconds: Int): String {
        // Leftover seconds are dropped: 3725 gives h=1, m=2, so "约1小时2分".
        if (seconds < 60) return "不到1分钟"
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return when {
            h > 0 && m > 0 -> "约${h}小时${m}分"
            h > 0 -> "约${h}小时"
            else -> "约${m}分钟"
        }
    }

    /** 里程纯数字（无单位），取整。例 "11"。 */
    fun kmValue(meters: Int): String = num("%.0f", meters / 1000.0)

    /** 里程纯数字（无单位）：<10km 1 位小数，否则取整。 */
    fun kmFineValue(meters: Int): String {
        val km = meters / 1000.0
        return if (meters < 10_000) num("%.1f", km) else num("%.0f", km)
    }

    /**
     * 精确里程文案：
     * - <1km → "320m"
     * - 1~10km → "3.5km"（1 位小数）
     * - ≥10km → "11km"（无小数）
     */
    fun kmFine(meters: Int): String {
        if (meters < 1000) return "${meters}m"
        val km = meters / 1000.0
        // The cutoff is 9.95 rather than 10 because 9.95 to 9.99 would print "10.0" at one
        // decimal; 9960 m therefore gives "10km".
        return if (km < 9.95) num("%.1fkm", km) else num("%.0fkm", km)
    }

    /** 1 km 以下逐米、1 km 以上逐百米（累到 99.9）、100 km 起进位取整。 */
    const val RIDE_KM_WHOLE_FROM_M = 99_950

    /** 骑行中累距数字（无单位）。例 "0.0"、"12.3"、"100"、"102"。 */
    fun rideKmValue(meters: Int): String {
        val m = meters.coerceAtLeast(0)
        // Adding 500 rounds to the nearest km; the threshold matches the point where one-decimal
        // rounding would reach "100.0", so 99949 gives "99.9" and 99950 gives "100".
        if (m >= RIDE_KM_WHOLE_FROM_M) return ((m + 500) / 1000).toString()
        // Integer rounding to the nearest 100 m, then splitting into whole and tenth digits: 12349
        // gives (12399)/100=123, so "12.3".
        val hundreds = (m + 50) / 100
        return "${hundreds / 10}.${hundreds % 10}"
    }

    /** 骑行中累距（数字）+ 标签。1 km 前逐米（"230m"），1 km 起百米精度（"1.2km"）。 */
    fun rideKm(meters: Int): String {
        val m = meters.coerceAtLeast(0)
        if (m < 1000) return "${m}m"
        return "${rideKmValue(m)}km"
    }

    /** 骑行中累距，数字与单位分开：1 km 前 "600" + "m"；>=1 km 为 "1.6" + "km"。 */
    fun rideHeroDistance(meters: Int): Pair<String, String> {
        val m = meters.coerceAtLeast(0)
        return if (m < 1000) {
            "$m" to "m"
        } else {
            rideKmValue(m) to "km"
        }
    }

    /** 四舍五入后的纯数字读数（无单位）；无穷或 NaN 返回 null。
     *  正值半数向上入，负值按绝对值入。
     */
    fun reading(v: Double): String? {
        if (v.isInfinite() || v.isNaN()) return null
        // Halves round away from zero on both signs, for example 2.5 gives 3 and -2.5 gives -3.
        val rounded = if (v >= 0) kotlin.math.floor(v + 0.5) else -kotlin.math.floor(-v + 0.5)
        return rounded.toLong().toString()
    }

    /** 时长短时文案：`<60s` 显示秒 ("45秒") / `<1h` 显示分钟 ("12分钟") / `>=1h` 显示时分。 */
    fun hm(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        return when {
            s < 60 -> "${s}秒"
            s < 3600 -> "${s / 60}分钟"
            else -> {
                val h = s / 3600
                val m = (s % 3600) / 60
                // Seconds are dropped once past an hour, for example 3660 gives "1小时1分".
                if (m == 0) "${h}小时" else "$h" + "小时$m" + "分"
            }
        }
    }

    /** 钟表 clock 文案："H:MM:SS"（有时）/ "M:SS"。 */
    fun clock(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // The hour field is left out only when it is zero: 3725 gives "1:02:05" and 125 gives
        // "2:05".
        return if (h > 0) num("%d:%02d:%02d", h, m, sec) else num("%d:%02d", m, sec)
    }

    /**
     * Offset timestamps are shifted into the given zone. Strings without an offset are used as-is
     * with no zone shift, and anything else yields null.
     */
    private fun parse(iso: String, zone: ZoneId = ZoneId.systemDefault()): LocalDateTime? = try {
        OffsetDateTime.parse(iso).atZoneSameInstant(zone).toLocalDateTime()
    } catch (_: Exception) {
        try {
            LocalDateTime.parse(iso)
        } catch (_: Exception) {
            null
        }
    }

    private val dtFmt = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    private val dFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val dayFmt = DateTimeFormatter.ofPattern("M月d日 HH:mm")
    private val dayWeekFmt = DateTimeFormatter.ofPattern("M月d日 EEEE HH:mm", Locale.CHINA)

    /** 中国时区。OffsetDateTime 解析后转 [CN_ZONE] 再取本地时刻，
     *  直接 toLocalDateTime() 会按设备时区显示。 */
    val CN_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    /**
     * On a parse failure the raw input string is shown unchanged.
     */
    fun dateTime(iso: String): String = parse(iso)?.format(dtFmt) ?: iso
    fun dayTime(iso: String): String = parse(iso)?.format(dayFmt) ?: iso

    /** 按中国壁钟时刻渲染时间；解析失败原样返回。 */
    fun dayTimeCn(iso: String): String = dayTimeCnOrNull(iso) ?: iso

    /** 中国壁钟时刻；解析失败返回 null，方便调用方区分“无法判定”和“明确在/不在时窗”。 */
    fun dayTimeCnOrNull(iso: String): String? = parse(iso, CN_ZONE)?.format(dayFmt)

    /** 带星期后缀的中国壁钟时刻（例「7月30日 星期四 08:37」）。失败返回 null。 */
    fun dayTimeCnWeek(iso: String): String? = runCatching {
        // Unlike the parse-based helpers, this accepts only offset timestamps; a string without an
        // offset returns null.
        OffsetDateTime.parse(iso).atZoneSameInstant(CN_ZONE).format(dayWeekFmt)
    }.getOrNull()

    /** 从 epoch ms 按设备时区渲染当地时间。 */
    fun dayTime(ms: Long): String = Instant.ofEpochMilli(ms)
        .atZone(ZoneId.systemDefault()).toLocalDateTime().format(dayFmt)

    fun date(iso: String): String = parse(iso)?.format(dFmt) ?: iso

    /** iso → 还有多少秒（结束时间 − 现在）。null=解析失败；负数=已过期。 */
    fun secondsUntil(iso: String): Long? = try {
        // An offset is required here, and the difference is counted in whole seconds.
        OffsetDateTime.parse(iso).toInstant().epochSecond - Instant.now().epochSecond
    } catch (_: Exception) { null }
}
