/*
 * Derives smoothed altitude profiles and total climb from a track's altitude series. Batch callers
 * get distances from cumulativeDist and split the series into finite, gap-free runs with segments.
 * smooth averages each point over a ±100 m distance window, then climb is summed per run through
 * Zigzag, with descent computed by negating the series. downsample thins the same runs for charts.
 * Live is the streaming counterpart: a forward exponential average feeding the same Zigzag.
 */
package cn.galnevia.app.data

import kotlin.math.pow

// 海拔算法：平滑用 100 m 半径的居中距离窗平均（分段处理），爬升用 ≥4 m 之字累计（来自平滑后的序列，故能压掉单次采样毛刺）。
object Elevation {
    /** 平滑窗半径（米）：窗口内样点的平均作为该样点的 smoothed alt */
    const val SMOOTH_HALF_WINDOW_M = 100.0
    /** 之字浪高（米）：累计时必须先越过这么多的行程才计作一次涨/跌；小于此的诡异涨跌一律无视 */
    const val HYSTERESIS_M = 4.0
    /** 气压高度来源的之字浪高（米） */
    const val BARO_HYSTERESIS_M = 2.0
    /** 实时 alt 指数平滑半衰期（米，跑程），见 Live.add */
    const val LIVE_HALF_LIFE_M = 100.0
    /** 画图下采样上限 */
    const val MAX_PROFILE_POINTS = 300

    /**
     * 把 alt 分成连续有效区间 [ElevRun]，每个值域为 [start, end)。
     * 非有限值（NaN/±∞）结束当前段；gap=true 的有效点另起一段。
     */
    fun segments(alt: DoubleArray, gap: BooleanArray): List<ElevRun> {
        // Example: alt [1, NaN, 2, 3, 4] with gap only at index 3 gives runs [0,1), [2,3), [3,5).
        // A gap flag on a non-finite point, or on the first valid point after one, changes
        // nothing.
        val runs = ArrayList<ElevRun>()
        var runStart = -1
        val n = alt.size
        for (i in 0 until n) {
            val a = alt[i]
            val valid = !a.isInfinite() && !a.isNaN()
            if (!valid) {
                if (runStart >= 0) {
                    runs += ElevRun(runStart, i)
                    runStart = -1
                }
                continue
            }
            if (runStart >= 0 && gap[i]) {
                runs += ElevRun(runStart, i)
                runStart = i
                continue
            }
            if (runStart < 0) {
                runStart = i
            }
        }
        if (runStart >= 0) runs += ElevRun(runStart, alt.size)
        return runs
    }

    /**
     * 每段分别平滑：窗口按距离（±[SMOOTH_HALF_WINDOW_M]）而非索引，不跨段取均值；
     * 窗口内不足 3 点时退化为段内的 3 点窗口。
     */
    fun smooth(dist: DoubleArray, alt: DoubleArray, gap: BooleanArray): DoubleArray {
        val n = alt.size
        // Non-finite inputs stay NaN, so calling segments() on the result reproduces the same
        // runs.
        val result = DoubleArray(n) { Double.NaN }
        val runs = segments(alt, gap)
        for (run in runs) {
            val m = run.count
            val seg = run.start
            // ps[k] sums the run's first k altitudes, so each window mean costs constant time.
            val ps = DoubleArray(m + 1)
            for (k in 0 until m) ps[k + 1] = ps[k] + alt[seg + k]
            // Both pointers only advance, which relies on dist being non-decreasing within the
            // run. left never passes k, since a point is never below its own lower bound.
            var left = 0
            var right = 0
            for (k in 0 until m) {
                val d = dist[seg + k]
                while (dist[seg + left] < d - SMOOTH_HALF_WINDOW_M) left++
                if (right < k) right = k
                while (right + 1 < m && dist[seg + right + 1] <= d + SMOOTH_HALF_WINDOW_M) right++
                // ≥3 点保护：±100 m 窗口内点数 <3 时，改用以 k-1 起、夹在段内的 3 点窗口；段本身不足 3 点则取整段。
                val lo: Int
                val hi: Int
                // Example with m = 5: k = 0 averages indices 0..2 and k = 4 averages indices 2..4.
                if (right - left + 1 < 3) {
                    if (m < 3) { lo = 0; hi = m - 1 }
                    else { lo = minOf(maxOf(k - 1, 0), m - 3); hi = lo + 2 }
                } else {
                    lo = left; hi = right
                }
                result[seg + k] = (ps[hi + 1] - ps[lo]) / (hi - lo + 1)
            }
        }
        return result
    }

    /** 滞回之字累计爬升。每段从段首独立起算。 */
    fun ascent(smoothed: DoubleArray, gap: BooleanArray, threshold: Double = HYSTERESIS_M): Double {
        var asc = 0.0
        for (run in segments(smoothed, gap)) {
            // A fresh Zigzag per run means no climb is counted across a gap or a non-finite
            // stretch.
            val z = Zigzag(smoothed[run.start], threshold)
            for (i in run.start + 1 until run.end) asc += z.add(smoothed[i])
        }
        return asc
    }

    /**
     * 总下降（米）——[ascent](-alt)，满足对称性不变量 descent(alt) == ascent(-alt)。
     * 由同一滞回之字驱动：累计每次确认掉向谷底、越过 [threshold] 的行程。
     */
    fun descent(
        smoothed: DoubleArray,
        gap: BooleanArray,
        threshold: Double = HYSTERESIS_M,
    ): Double {
        // Negating turns each drop into a rise, so the same hysteresis counts descent.
        val flipped = DoubleArray(smoothed.size) { -smoothed[it] }
        return ascent(flipped, gap, threshold)
    }

    /**
     * 总爬升（米）：平滑 → 之字累计。[dist] 是每个样点的累积距离（米），定长。
     * 断点（非有限样点 / gap）分段独立累计。
     */
    fun fullAscent(dist: DoubleArray, alt: DoubleArray, gap: BooleanArray, threshold: Double = HYSTERESIS_M): Double {
        val s = smooth(dist, alt, gap)
        return ascent(s, gap, threshold)
    }

    /** 图表下采样：每段独立，导出 (dist, smoothed)。总点数不超过 [maxPoints] 时原样导出。 */
    fun downsample(
        dist: DoubleArray,
        smoothed: DoubleArray,
        gap: BooleanArray,
        maxPoints: Int = MAX_PROFILE_POINTS,
    ): List<List<ElevSample>> {
        val runs = segments(smoothed, gap)
        val total = runs.sumOf { it.count }
        if (total <= maxPoints) {
            return runs.map { run -> downsampleRaw(dist, smoothed, run) }
        }
        // 按总跑程算统一的最小间距；每段保留首尾点
        val span = runs.sumOf { dist[it.end - 1] - dist[it.start] }
        // Example: 2 runs, maxPoints 300 and a 10 000 m span (summed over runs only) give budget
        // 296 and minSpacing of about 33.8 m. maxOf(budget, 1) keeps the divisor positive when
        // there are many runs.
        val budget = maxPoints - runs.size * 2 // 留余量给端点
        val minSpacing = span / maxOf(budget, 1)
        return runs.map { run ->
            val result = ArrayList<ElevSample>()
            result.add(ElevSample(dist[run.start], smoothed[run.start]))
            var lastDist = dist[run.start]
            for (i in run.start + 1 until run.end) {
                // Each run's last point is kept even if it is closer than minSpacing.
                if (i == run.end - 1 || dist[i] - lastDist >= minSpacing) {
                    result.add(ElevSample(dist[i], smoothed[i]))
                    lastDist = dist[i]
                }
            }
            result
        }
    }

    /** 从原始数据建 run 的原始 ElevSample（不降采样）。 */
    private fun downsampleRaw(dist: DoubleArray, smoothed: DoubleArray, run: ElevRun) =
        List(run.count) { ElevSample(dist[run.start + it], smoothed[run.start + it]) }

    /** 累积距离（米）：首点 0，逐点累加 haversine；gap 跳变记 0（段界不跨断算程）。单点 / 空 → DoubleArray(n)=全 0。 */
    fun cumulativeDist(pts: List<TrackPoint>): DoubleArray {
        val n = pts.size
        val d = DoubleArray(n)
        // A gap point adds 0, so dist never decreases and the hop into a gap is not counted,
        // matching ElevationLive.replay.
        for (i in 1 until n) d[i] = d[i - 1] + if (pts[i].gap) 0.0 else TrackMath.haversine(pts[i - 1], pts[i])
        return d
    }

    /** List<TrackPoint> 版 fullAscent。[source] 决定之字门限（source.hysteresisM）。 */
    fun fullAscent(pts: List<TrackPoint>, source: ElevSource = ElevSource.GPS): Double {
        if (pts.size <= 1) return 0.0
        val dist = cumulativeDist(pts)
        val alt = DoubleArray(pts.size) { pts[it].alt }
        val gap = BooleanArray(pts.size) { pts[it].gap }
        return fullAscent(dist, alt, gap, source.hysteresisM)
    }

    /**
     * 前向单程指数平滑 + 之字爬升，逐点实时计算；[ElevationLive] 录制与回放共用同一份数学。
     *
     *  - 平滑为前向指数衰减 `s ← s + α·(alt - s)`，`α = 1 - 0.5^(stepM/LIVE_HALF_LIFE_M)`。
     *  - 之字直接消费平滑输出。
     *  - 非有限值复位 Zigzag；gap 或复位后的首个有限值重新 seed 平滑值与 Zigzag。
     */
    class Live(
        private val threshold: Double = Elevation.HYSTERESIS_M,
    ) {
        /**
         * zig is null before the first finite value and after a non-finite one. That null is what
         * makes the next finite value reseed.
         */
        private var s = 0.0
        private var zig: Zigzag? = null

        /** 累计爬升（米）。 */
        var gainM = 0.0
            private set

        /** [stepM]：上点距离增量（米，起点传 0）；[gap]：断点。返回平滑后高度（米），非有限 [alt] 返回 null。 */
        fun add(alt: Double, stepM: Double, gap: Boolean): Double? {
            // 非有限值走断点路径：复位之字，下一个有限值重新 seed。
            if (alt.isInfinite() || alt.isNaN()) {
                zig = null
                return null
            }
            val prev = zig
            if (gap || prev == null) {
                // 新的一段——seed EMA 与 Zigzag，无爬升。
                s = alt
                zig = Zigzag(s, threshold)
                return s
            }
            // Example: stepM = 100 gives alpha 0.5, and stepM = 0 gives 0, leaving s unchanged.
            // Negative steps clamp to 0.
            val alphaR = 1 - 0.5.pow(maxOf(0.0, stepM) / Elevation.LIVE_HALF_LIFE_M)
            s += alphaR * (alt - s)
            // gainM is never reset, so it sums climb across all segments.
            gainM += prev.add(s)
            return s
        }
    }

    /** 滞回之字：从 [start] 起算，涨幅越过 [threshold] 才计入爬升，回落越过 [threshold] 才转入下行。 */
    class Zigzag(start: Double, private val threshold: Double = HYSTERESIS_M) {
        /**
         * Starts falling with low = high = start. Example with threshold 4, starting from 100: 102
         * adds nothing, 105 adds 5 at once, 107 adds 2, 104 adds nothing, 103 turns to falling
         * with low 103, 101 lowers low, and 106 adds 5.
         */
        private var rising = false
        private var low = start
        private var high = start
        fun add(a: Double): Double {
            var gained = 0.0
            if (!rising) {
                if (a < low) {
                    low = a
                } else if (a - low >= threshold) {
                    gained = a - low
                    rising = true
                    high = a
                }
            } else {
                if (a > high) {
                    gained = a - high
                    high = a
                } else if (high - a >= threshold) {
                    rising = false
                    low = a
                }
            }
            return gained
        }
    }
}
