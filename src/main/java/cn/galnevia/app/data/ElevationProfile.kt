/*
 * Builds a chart-ready elevation profile from a track. It rejects short or mostly invalid tracks,
 * smooths the altitudes per run, records the smoothed extremes and downsamples the runs through
 * Elevation.
 */
package cn.galnevia.app.data

/** 图表数据快照：按连续段分组的 (dist, smoothedAlt) 列表，外加总跑程与平滑后高度的最大/最小值。 */
data class ElevationProfile(
    val runs: List<List<ElevSample>>,
    val totalM: Double,
    val maxM: Double, val minM: Double,
) {
    companion object {
        /** 总跑程下限（米），不足则不建图。 */
        const val MIN_TOTAL_M = 500.0
        /** 有效高度样点占比下限，不足则不建图。 */
        const val MIN_VALID_FRACTION = 0.1

        /** 返回 null：≤1 点、总跑程 < [MIN_TOTAL_M]、有效高度占比 < [MIN_VALID_FRACTION]，或平滑后无有效值。 */
        fun build(pts: List<TrackPoint>): ElevationProfile? {
            if (pts.size <= 1) return null
            val alt = DoubleArray(pts.size) { pts[it].alt }
            val gap = BooleanArray(pts.size) { pts[it].gap }
            val valid = alt.count { !it.isNaN() and !it.isInfinite() }
            // 总长与有效占比的检查先于 smooth。
            val dist = Elevation.cumulativeDist(pts)
            val totalM = dist.lastOrNull() ?: 0.0
            // Example: 100 points with 9 finite altitudes give a fraction of 0.09 and return null.
            // totalM comes from positions alone, so points with invalid altitudes still add
            // distance.
            if (totalM < MIN_TOTAL_M || valid.toDouble() / pts.size < MIN_VALID_FRACTION) return null
            val smoothed = Elevation.smooth(dist, alt, gap)
            // Extremes come from the full smoothed series before downsampling, so they can include
            // points the chart drops.
            val maxV = smoothed.filter { !it.isNaN() and !it.isInfinite() }.maxOrNull() ?: return null
            val minV = smoothed.filter { !it.isNaN() and !it.isInfinite() }.minOrNull() ?: return null
            return ElevationProfile(
                runs = Elevation.downsample(dist, smoothed, gap),
                totalM = totalM, maxM = maxV, minM = minV,
            )
        }
    }
}
