/*
 * Formats rider card values: distances as comma-grouped numbers and levels as words.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.Fmt
import java.util.Locale

object RiderCardFormat {
    fun km(meters: Long): String {
        // Clamps meters to Int.MAX_VALUE so toInt cannot wrap, then strips the "km" suffix.
        val raw = Fmt.km(meters.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .replace("km", "")
        // Text that is not a plain integer is returned ungrouped.
        return raw.toIntOrNull()?.let { group(it) } ?: raw
    }


    /** 12345678 → "12,345,678". */
    fun group(value: Int): String = String.format(Locale.US, "%,d", value)

    /**
     * Levels outside 1–3, including zero or negatives, give 未达成.
     */
    fun levelWord(level: Int): String = when (level) {
        1 -> "一级"
        2 -> "二级"
        3 -> "三级"
        else -> "未达成"
    }
}
