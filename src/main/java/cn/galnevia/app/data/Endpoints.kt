/*
 * Decides whether a track's start and end close a loop using haversine distances, and parses a
 * "lon,lat;lon,lat" string into points; planPath uses that parser and falls back to the given
 * anchors.
 */
package cn.galnevia.app.data

/**
 * 端点判定（同点成环）与规划折线解析。距离按 TrackMath.haversine 计算。
 */
object Endpoints {
    /** 起终点直距超过此值即不算成环。 */
    const val SAME_POINT_M = 200.0

    /** 起终点直距不超过此值直接算成环。 */
    const val SAME_SPOT_M = 20.0

    /**
     * 是否同点成环：起终点缺失或坐标非有限 → false；直距 > [SAME_POINT_M] → false；直距 ≤ [SAME_SPOT_M] → true；
     * 其间若给出 >2 个点，则须有点离起点超过 [SAME_POINT_M] 才算环，否则算环。
     */
    fun isClosedLoop(start: Pt?, end: Pt?, points: List<Pt>? = null): Boolean {
        if (start == null || end == null || !start.finite() || !end.finite()) return false
        val gap = start.dist(end)
        if (gap > SAME_POINT_M) return false
        if (gap <= SAME_SPOT_M) return true
        // Example: start and end 50 m apart with three points all within 150 m of start gives
        // false, while a null list gives true.
        return points == null || points.size <= 2 || points.any { it.finite() && start.dist(it) > SAME_POINT_M }
    }

    /**
     * 规划路线点 —— 规划折线解析出 ≥2 点则用折线，否则回退 [anchors]。
     * [polyline] 是 `lon,lat;lon,lat…`。
     */
    fun planPath(polyline: String?, anchors: List<Pt>): List<Pt> {
        val poly = parseLonLat(polyline)
        return if (poly.size >= 2) poly else anchors
    }

    /** 解析 `lon,lat;lon,lat` → 点列（畸形项跳过）。 */
    fun parseLonLat(polyline: String?): List<Pt> {
        if (polyline.isNullOrBlank()) return emptyList()
        return polyline.split(";").mapNotNull { pair ->
            val parts = pair.split(",")
            // A segment like "1,2,3", or the empty one after a trailing ';', does not split into
            // two parts and is dropped.
            if (parts.size != 2) return@mapNotNull null
            val lon = parts[0].trim().toDoubleOrNull() ?: return@mapNotNull null
            val lat = parts[1].trim().toDoubleOrNull() ?: return@mapNotNull null
            // The text gives lon first but Pt takes lat first, so the values are swapped here.
            Pt(lat, lon)
        }
    }

    data class Pt(val lat: Double, val lon: Double)

    private fun Pt.finite() = lat.isFinite() && lon.isFinite()

    private fun Pt.dist(o: Pt): Double = TrackMath.haversine(lat, lon, o.lat, o.lon)
}
