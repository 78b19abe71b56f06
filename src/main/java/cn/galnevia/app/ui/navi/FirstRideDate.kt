/*
 * Formats a hyphen-separated date string as a Chinese year-month-day label, falling back to the
 * current date in Asia/Shanghai when the input is null or does not yield exactly three integers.
 */
package cn.galnevia.app.ui.navi

import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * 显示日期为 yyyy年M月d日（输入为 yyyy-MM-dd）。
 * 解析失败降级为 now 在 Asia/Shanghai 时区的日期。
 */
object FirstRideDate {
    fun text(iso: String?, now: ZonedDateTime = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))): String {
        // Non-numeric parts are dropped rather than failing, so "1-x-5" leaves two numbers and
        // takes the fallback path.
        val p: List<Int>? = iso?.split("-")?.mapNotNull { it.toIntOrNull() }
        val (y, m, d) = if (p == null || p.size != 3) {
            val t = now.withZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            listOf(t.year, t.monthValue, t.dayOfMonth)
        } else {
            listOf(p[0], p[1], p[2])
        }
        return "${y}年${m}月$d".replace("月$d", "月${d}日")
    }
}
