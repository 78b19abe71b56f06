package cn.galnevia.app.data

/**
 * 高程条走势数据：若干段采样 [runs]、当前已走距离 [curDist] 与 [weak] 标记。
 */
data class ElevationStrip(
    val runs: List<List<ElevSample>>,
    val curDist: Double,
    val weak: Boolean,
) {
    /** 是否有某一段含 ≥2 个采样。 */
    val hasSamples: Boolean get() = runs.any { it.size >= 2 }

    /**
     * 可视窗口 = 「当前 + 往前 5km」：底 = 已走距离 ≥ curDist - 5000m 的采样中最低海拔，顶 = 同窗口内最高海拔。
     * 窗口内无采样则 null。
     */
    val visibleRange: Pair<Double, Double>?
        get() {
            // Example: curDist 12000 keeps samples with dist ≥ 7000, across all runs.
            val minDist = curDist - 5000.0
            var mn = Double.POSITIVE_INFINITY
            var mx = Double.NEGATIVE_INFINITY
            for (r in runs) for (s in r) {
                if (s.dist < minDist) continue
                mn = minOf(mn, s.alt)
                mx = maxOf(mx, s.alt)
            }
            // If no sample is kept, mn stays above mx, so the result is null.
            return if (mn <= mx) mn to mx else null
        }

    companion object {
        val EMPTY = ElevationStrip(runs = emptyList(), curDist = 0.0, weak = true)
    }
}
