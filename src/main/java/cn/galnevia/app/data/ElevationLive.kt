/*
 * Keeps a rolling, distance-bounded buffer of smoothed altitude samples for live display, grouped
 * into runs that break at gaps and non-finite readings. Each add passes the reading through an
 * Elevation.Live, appends the smoothed value, then trims old samples. strip copies the buffer into
 * an ElevationStrip, and replay rebuilds the whole state from a stored track.
 */
package cn.galnevia.app.data

/**
 * 实时海拔状态——按当前跑程保留 [WINDOW_M]（另留 500 m 余量）内的平滑后样点，按连续段分组。
 * 录制时与 [replay] 回放共用同一份 [Elevation.Live] 数学，两边 gain 逐点一致。
 */
class ElevationLive(source: ElevSource = ElevSource.GPS) {
    companion object {
        const val WINDOW_M = 5000.0

        /** 回放：按 [pts] 逐点重放 [add]，与录制时同一套数学。 */
        fun replay(pts: List<TrackPoint>, source: ElevSource = ElevSource.GPS): ElevationLive {
            val s = ElevationLive(source)
            var d = 0.0
            for (i in pts.indices) {
                val p = pts[i]
                // Distance accumulates only on non-gap points after the first, the same rule as
                // Elevation.cumulativeDist, so replayed dist and step agree with batch distances.
                val step = if (i > 0 && !p.gap) {
                    val dd = TrackMath.haversine(pts[i - 1], p)
                    d += dd
                    dd
                } else 0.0   // 首点 / gap 点步长记 0
                s.add(p.alt, d, step, p.gap)
            }
            return s
        }
    }

    private val live = Elevation.Live(source.hysteresisM)
    // 平滑后样点，按连续段分组；非有限高度或 gap 之后新起一段。
    private val runs = ArrayList<ArrayList<ElevSample>>()
    /**
     * Starts true so that the first valid sample opens a run. It also drives the stale flag in
     * strip.
     */
    private var lastInvalid = true
    var curDist: Double = 0.0
        private set

    val ascentM: Double get() = live.gainM

    /** [dist]：累积跑程（米）；[stepM]：上点距离增量（米，起点传 0）；[gap]：断点。 */
    fun add(alt: Double, dist: Double, stepM: Double, gap: Boolean) {
        curDist = dist
        val smoothed = live.add(alt, stepM, gap)
        if (smoothed == null) {
            // 非有限高度——Live 已复位；下一个有效点另起一段。
            lastInvalid = true
            return
        }
        if (lastInvalid || gap || runs.isEmpty()) {
            // 新段
            runs.add(ArrayList())
        }
        lastInvalid = false
        runs.last().add(ElevSample(dist, smoothed))
        trim()
    }

    /** 按跑程淘汰：整段落在 (curDist - WINDOW_M - 500) 之前的段直接删，再丢首段中落在此之前的点。 */
    private fun trim() {
        // Example: curDist 8000 gives threshold 2500, so samples before 2500 m are dropped, while
        // strip's window starts at 3000 m.
        val threshold = curDist - WINDOW_M - 500
        while (runs.isNotEmpty() && runs[0].isNotEmpty() && runs[0].last().dist < threshold) runs.removeAt(0)
        if (runs.isNotEmpty()) {
            val first = runs[0]
            val count = first.takeWhile { it.dist < threshold }.size
            if (count > 0) first.subList(0, count).clear()
        }
    }

    /**
     * 当前渲染状态快照。
     *
     * stale = 上一个高度无效，或窗口内有效样点不足 2 个。
     */
    fun strip(): ElevationStrip {
        var stale = lastInvalid
        val windowStart = curDist - WINDOW_M
        var kept = 0
        for (run in runs) for (s in run) if (s.dist >= windowStart) kept++
        if (kept < 2) stale = true
        val smoothed = runs.map { it.toList() }
        return ElevationStrip(smoothed, curDist, stale)
    }
}
