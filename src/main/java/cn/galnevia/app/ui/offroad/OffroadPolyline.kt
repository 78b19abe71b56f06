/*
 * Turns (lat, lon) pairs into one string and back; encode writes lon first under Locale.ROOT,
 * which keeps '.' as the decimal mark so splitting on ',' works, and decode swaps each pair back.
 */
package cn.galnevia.app.ui.offroad

import java.util.Locale

object OffroadPolyline {
    /** lon,lat 简化编码，各点以 ';' 分隔。 */
    fun encode(pts: List<Pair<Double, Double>>): String =
        pts.joinToString(";") { (lat, lon) -> "%.6f,%.6f".format(Locale.ROOT, lon, lat) }

    /** 解析回 (lat, lon) 序列；非法段落跳过。 */
    fun decode(s: String): List<Pair<Double, Double>> =
        s.split(';').mapNotNull { seg ->
            val parts = seg.split(',')
            val lon = parts.getOrNull(0)?.toDoubleOrNull() ?: return@mapNotNull null
            val lat = parts.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
            // A segment like "1,2,3" is dropped here, and an empty string gives no points.
            if (parts.size != 2) null else Pair(lat, lon)
        }
}
