/*
 * Turns a route's legs into one flat point list with a running distance at each point, and maps a
 * position to a distance along that route. build parses each leg's coordinate string, scales its
 * segment lengths to the leg's stated distance and appends the points into three parallel arrays.
 * project and projectAhead both test every segment through segProject, which works in a local
 * metre plane centred on the query point. project chooses the nearest segment, preferring one near
 * a previously known distance; projectAhead prefers the earliest close pass at or after a start
 * distance and falls back to project.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AlongRequest
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 纯内存沿途里程预估:
 * 按 leg 顺序拼接各段坐标串,累积里程,把当前定位投影到路线上得到沿途里程。
 * 无网络依赖。
 */
class AlongTrack private constructor(
    val lat: DoubleArray,
    val lon: DoubleArray,
    val cumM: DoubleArray,
) {
    /**
     * The 0.0 fallback applies only to an empty array; build returns null for fewer than 2 points,
     * so instances always have at least 2.
     */
    val totalM: Double get() = cumM.lastOrNull() ?: 0.0

    /**
     * @param near 上一次投影到的里程(米)。有值时在其前后 20km 内找最近段,
     * 离路线不超过 2km 就取它;否则取全局最近段。
     */
    fun project(la: Double, lo: Double, near: Double? = null): Pair<Double, Double>? {
        if (lat.size < 2) return null
        // Longitude degrees shrink with latitude, so at 60° cos is 0.5 and one degree of longitude
        // counts as about 55660 m, while latitude uses the fixed ky.
        val kx = 111320.0 * cos(Math.PI * la / 180.0) // 经度/纬度→米(投影用,局部平面)
        val ky = 110574.0
        var best: Pair<Double, Double>? = null
        var nearBest: Pair<Double, Double>? = null
        for (i in 1 until lat.size) {
            val ap = segProject(i, la, lo, kx, ky)
            if (best == null || ap.second < best.second) best = ap
            // nearBest only considers segments whose projected distance lies within NEAR_WINDOW_M
            // of near; the strict < keeps the earlier segment on ties, as for best.
            if (near != null && abs(ap.first - near) <= AlongGapReminder.NEAR_WINDOW_M && (nearBest == null || ap.second < nearBest.second)) {
                nearBest = ap
            }
        }
        // Where the route passes the same place twice, the pass close to the last known distance
        // wins as long as the fix is still within OFF_ROUTE_M of it.
        if (nearBest != null && nearBest.second <= AlongGapReminder.OFF_ROUTE_M) return nearBest
        return best
    }

    /**
     * 向前投影:在离路线不超过 2km 的各段连续区间里各取最近点,
     * 取不早于 fromM - [AHEAD_BACK_M] 的最早一个;都没有时退回 [project]。
     */
    fun projectAhead(la: Double, lo: Double, fromM: Double): Pair<Double, Double>? {
        if (lat.size < 2) return null
        val kx = 111320.0 * cos(Math.PI * la / 180.0)
        val ky = 110574.0
        var pass: Pair<Double, Double>? = null  // 当前贴近路线区间内的最近点
        var ahead: Pair<Double, Double>? = null // 已结束区间中符合条件的最早点
        // Closes a run of consecutive close segments, keeping the run's nearest point only if it
        // is not before fromM - AHEAD_BACK_M and is earlier than any point kept so far; with fromM
        // 1000, runs peaking at 600 and 5000 give 5000, since 600 < 700.
        fun closePass() {
            val p = pass ?: return
            pass = null
            if (p.first >= fromM - AHEAD_BACK_M) {
                val a = ahead
                if (a == null || p.first < a.first) ahead = p
            }
        }
        for (i in 1 until lat.size) {
            val ap = segProject(i, la, lo, kx, ky)
            if (ap.second <= AlongGapReminder.OFF_ROUTE_M) {
                val p = pass
                if (p == null || ap.second < p.second) pass = ap
            } else closePass()
        }
        // The last run can reach the route's end without an off-route segment to close it, so it
        // is closed here.
        closePass()
        // When no run qualifies, fromM becomes the near hint for project.
        return ahead ?: project(la, lo, fromM)
    }

    companion object {
        /** 向前投影时允许回退的里程(米)。 */
        const val AHEAD_BACK_M = 300.0
        /** 由各 leg 坐标串构建;每段里程按 leg.distM 等比缩放。点数不足 2 时返回 null。 */
        fun build(legs: List<AlongRequest.Leg>): AlongTrack? {
            val la = ArrayList<Double>(); val lo = ArrayList<Double>(); val cm = ArrayList<Double>()
            fun push(y: Double, x: Double, d: Double) {
                // The very first point gets 0; each later point adds d to the previous total, and
                // a later leg's first point adds 0.
                cm.add((cm.lastOrNull() ?: 0.0) + (if (cm.isEmpty()) 0.0 else d))
                la.add(y); lo.add(x)
            }
            for (leg in legs) {
                // Each token is "x,y" with longitude first; the pair is stored as (lat, lon), and
                // bad tokens are dropped.
                val path = leg.polyline.split(';').mapNotNull { tok ->
                    val f = tok.split(',')
                    // 恰 2 段且都解析成功才收
                    val x = f.getOrNull(0)?.trim()?.toDoubleOrNull()
                    val y = f.getOrNull(1)?.trim()?.toDoubleOrNull()
                    if (f.size == 2 && x != null && y != null) y to x else null
                }
                // A leg with fewer than 2 valid points is skipped whole and adds no distance.
                if (path.size < 2) continue
                var sum = 0.0
                for (i in 1 until path.size) sum += haversineM(path[i-1].first, path[i-1].second, path[i].first, path[i].second)
                val target = if (leg.distM > 0) leg.distM.toDouble() else sum
                // A haversine sum of 9800 m with distM 10000 gives scale ≈ 1.0204, so every
                // segment is stretched equally and the leg totals 10000 m.
                val scale = if (sum > 0) target / sum else 0.0
                for ((i, pt) in path.withIndex()) {
                    if (i == 0) {
                        // leg 首点与上一点重合时不重复写入
                        if (la.isEmpty() || la.last() != pt.first || lo.last() != pt.second)
                            push(pt.first, pt.second, 0.0)
                    } else push(pt.first, pt.second, haversineM(path[i-1].first, path[i-1].second, pt.first, pt.second) * scale)
                }
            }
            return if (la.size >= 2) AlongTrack(la.toDoubleArray(), lo.toDoubleArray(), cm.toDoubleArray()) else null
        }

        /** 大圆距离(米)。 */
        fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6_371_000.0
            val halfDLat = (lat2 - lat1) * Math.PI / 180 / 2
            val halfDLon = (lon2 - lon1) * Math.PI / 180 / 2
            val h = sin(halfDLat) * sin(halfDLat) +
                cos(lat1 * Math.PI / 180) * cos(lat2 * Math.PI / 180) *
                sin(halfDLon) * sin(halfDLon)
            // Rounding can push sqrt(h) just above 1, where asin would give NaN.
            return 2 * r * asin(min(1.0, sqrt(h)))
        }
    }

    /** 投影到第 i 段(点 i-1→i),返回 (段起累积里程 + 段内进度, 离段距离)。 */
    private fun segProject(i: Int, la: Double, lo: Double, kx: Double, ky: Double): Pair<Double, Double> {
        // The query point is the origin; a is the segment start and (bx, blat) the vector to its
        // end, both in metres.
        val ax = (lon[i-1] - lo) * kx; val ay = (lat[i-1] - la) * ky
        val bx = (lon[i] - lo) * kx - ax; val blat = (lat[i] - la) * ky - ay
        val l2 = bx*bx + blat*blat
        // t is the origin's projection onto the segment, clamped to its ends; a zero-length
        // segment uses its start.
        var t = if (l2 > 0.0) (-(ax*bx + ay*blat) / l2).coerceIn(0.0, 1.0) else 0.0
        val dx = ax + bx*t; val dy = ay + blat*t
        // Distance along uses the scaled cumulative values rather than planar length: cumM 1000 to
        // 1500 with t 0.4 gives 1200.
        return (cumM[i-1] + t*(cumM[i]-cumM[i-1])) to sqrt(dx*dx + dy*dy)
    }
}
