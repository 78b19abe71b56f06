/*
 * Thins a recorded track into a sparse list of at most MAX_POINTS points for upload. upload maps
 * each TrackPoint to a FirstRidePoint through points, then passes the list to thin. thin keeps
 * only points whose time rises strictly, sums haversine distances from distanceM into a running
 * total, and keeps the first point that reaches each of limit evenly spaced distance targets. No
 * state is kept between calls.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.FirstRidePoint
import cn.galnevia.app.data.TrackPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** 把一段轨迹瘦成上传用的稀疏点列(≤ [MAX_POINTS])。
 *
 *  按累计里程取样:每个目标里程取第一个累计里程达到它的点,首尾点必留。 */
internal object FirstRideTrace {
    const val MAX_POINTS = 300

    /** 纯函数:丢掉时间不晚于上一保留点的点 → 按累计里程均匀取 [limit] 个目标 → 收紧成相邻去重的点列。
     *  [limit] < 2 时只截取前 [limit] 个点。 */
    fun thin(input: List<FirstRidePoint>, limit: Int = MAX_POINTS): List<FirstRidePoint> {
        val sorted = ArrayList<FirstRidePoint>(input.size)
        for (p in input) {
            val last = sorted.lastOrNull()
            // Skips any point whose time is not later than the last kept point, so duplicate and
            // backward timestamps are dropped and sorted rises strictly in t.
            if (last != null && p.t <= last.t) continue
            sorted.add(p)
        }
        val n = sorted.size
        // This runs before the n <= limit check, so a limit of 0 or less returns an empty list and
        // a limit of 1 returns only the first point.
        if (limit < 2) return sorted.take(maxOf(limit, 0))
        if (n <= limit) return sorted
        // 累计里程(米),用球面距离。
        val cum = DoubleArray(n)
        for (i in 1 until n) cum[i] = cum[i - 1] + distanceM(sorted[i - 1], sorted[i])
        val total = cum[n - 1]

        // 第 k 个选点 = cum ≥ total·k/(limit-1) 的第一个点,单调扫描;总里程为 0 时按下标均分;再强制首尾。
        val pick = IntArray(limit)
        if (total <= 0.0) {
            // All points share one spot, so the picks are spread by index instead: n=10 and
            // limit=4 give 0, 3, 6, 9.
            for (k in 0 until limit) pick[k] = k * (n - 1) / (limit - 1)
        } else {
            var i = 0
            for (k in 0 until limit) {
                val target = total * k / (limit - 1)
                // i never moves back, so the scan takes one pass. The 1e-6 slack lets a point
                // count as reaching a target it misses only by rounding. With cum [0,5,10] and
                // limit 3, the targets 0, 5 and 10 pick 0, 1 and 2.
                while (i < n - 1 && cum[i] < target - 1e-6) i++
                pick[k] = i
            }
        }
        pick[0] = 0
        pick[limit - 1] = n - 1
        val out = ArrayList<FirstRidePoint>(limit)
        var last = -1
        for (k in 0 until limit) {
            val ix = pick[k]
            // Picks never decrease, so checking against the previous pick removes every repeat,
            // and the result can be shorter than limit.
            if (ix != last) {
                out.add(sorted[ix]); last = ix
            }
        }
        return out
    }

    /** 两点间的大圆距离(米,haversine)。 */
    fun distanceM(a: FirstRidePoint, b: FirstRidePoint): Double {
        // Mean Earth radius in metres.
        val r = 6371000.0
        val p1 = Math.toRadians(a.lat)
        val p2 = Math.toRadians(b.lat)
        val dp = Math.toRadians(b.lat - a.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val h = sin(dp / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
        return 2 * r * atan2(sqrt(h), sqrt(1 - h))
    }

    /** TrackPoint 列 → 上传点列。 */
    fun points(track: List<TrackPoint>): List<FirstRidePoint> =
        track.map { FirstRidePoint(it.lat, it.lon, it.t) }

    /** 一步到位:TrackPoint 列 → 去重升序 → 限数稀疏点列。 */
    fun upload(track: List<TrackPoint>): List<FirstRidePoint> = thin(points(track))
}
