package cn.galnevia.app.data

import java.util.Locale
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 轨迹几何（纯 Kotlin）。
 */
object TrackMath {
    private const val EARTH_R = 6_371_000.0

    /**
     * 停留判据：非 gap 相邻点间隔 ≥ [PAUSE_MIN_GAP_S] 秒且位移 < [PAUSE_MAX_MOVE_M] 米计一次停留。
     */
    const val PAUSE_MIN_GAP_S = 60
    const val PAUSE_MAX_MOVE_M = 30.0

    /** Great-circle distance in metres between two coordinates. */
    fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = (lat2 - lat1) * PI / 180 / 2
        val dLon = (lon2 - lon1) * PI / 180 / 2
        val h = sin(dLat) * sin(dLat) +
                cos(lat1 * PI / 180) * cos(lat2 * PI / 180) * sin(dLon) * sin(dLon)
        // Rounding can push sqrt(h) just above 1 for near-antipodal points, and asin would then
        // return NaN, so it is capped at 1.
        return 2 * EARTH_R * asin(minOf(1.0, sqrt(h)))
    }

    fun haversine(a: TrackPoint, b: TrackPoint): Double = haversine(a.lat, a.lon, b.lat, b.lon)

    /**
     * Shape hint: p2p when the longest segment is short or its ends are far apart;
     * otherwise outAndBack when the enclosed area is small relative to the length, else loop.
     */
    fun shapeOf(pts: List<TrackPoint>): String {
        val seg = longestSegment(pts)
        if (seg.size < 10) return "p2p"
        val total = (0 until seg.lastIndex).sumOf { haversine(seg[it], seg[it + 1]) }
        if (total < 2000) return "p2p"
        // The ends count as far apart at max(150 m, 15% of the length). For example, a 5 km
        // segment needs its ends at least 750 m apart.
        if (haversine(seg.first(), seg.last()) >= maxOf(150.0, 0.15 * total)) return "p2p"
        // Shoelace area → isoperimetric roundness: 4πA/L² ≈ 1 polygon/loop, ≈ 0 out-and-back line
        val mLat = 110_540.0
        // Metres per degree of longitude shrink with cos(latitude). At 60° this is about 55,660 m.
        val mLon = 111_320.0 * cos(seg[0].lat * PI / 180.0)
        // Coordinates are offset from the first point so the shoelace products stay small and keep
        // their precision.
        val x0 = seg[0].lon * mLon; val y0 = seg[0].lat * mLat
        var area2 = 0.0
        seg.forEachIndexed { i, a ->
            val j = (i + 1) % seg.size
            val ax = a.lon * mLon - x0; val ay = a.lat * mLat - y0
            val bx = seg[j].lon * mLon - x0; val by = seg[j].lat * mLat - y0
            area2 += ax * by - bx * ay
        }
        // This is 4πA/L². A circle of circumference L has area L²/4π, which gives 1, while a track
        // that retraces itself encloses almost nothing and gives about 0. Below 0.05 counts as
        // out-and-back.
        val roundness = area2.absoluteValue / 2 * 4 * PI / (total * total)
        if (roundness < 0.05) return "outAndBack"
        return "loop"
    }

    /** Coordinate bearing a→b in degrees (−180..180). */
    fun bearing(a: TrackPoint, b: TrackPoint): Double {
        val la1 = a.lat * PI / 180; val la2 = b.lat * PI / 180
        val dlon = (b.lon - a.lon) * PI / 180
        val y = sin(dlon) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dlon)
        return atan2(y, x) * 180 / PI % 360
    }

    /** Whether the compass drives heading-up: heading-up is on and no recorded course is available. */
    fun compassDrives(headingUp: Boolean, recording: Boolean, hasCourse: Boolean): Boolean =
        headingUp && (!recording || !hasCourse)

    /** The arrow's on-map course: only while recording and the course is known, else null. */
    fun arrowCourse(recording: Boolean, courseDeg: Double): Double? =
        if (recording && !courseDeg.isNaN()) courseDeg else null

    const val COMPASS_STEP_MS = 300
    const val COMPASS_MIN_INTERVAL_MS = 300L
    const val HEADING_MIN_TURN_DEG = 5.0

    /** Arc between two bearings on the short side (0–180). */
    fun angleDeltaDeg(a: Double, b: Double) = ((a - b).absoluteValue % 360).let { if (it > 180) 360 - it else it }

    const val HEADING_BASELINE_MIN_M = 20.0

    /** Heading baseline: twice the GPS accuracy, never shorter than [HEADING_BASELINE_MIN_M]. */
    fun headingUpBaselineM(accuracyM: Double): Double =
        if (accuracyM.isInfinite() || accuracyM.isNaN() || accuracyM <= 0.0) HEADING_BASELINE_MIN_M
        else maxOf(HEADING_BASELINE_MIN_M, 2 * accuracyM)

    /** GPS accuracy beyond this gives no heading-up target. */
    const val HEADING_MAX_ACCURACY_M = 30.0

    /**
     * Heading-up: bearing from the point at least [baselineM] metres back along the track to the
     * last point; null when the track is too short or the walk back crosses a gap.
     */
    fun headingUpBearing(pts: List<TrackPoint>, baselineM: Double = HEADING_BASELINE_MIN_M): Double? {
        if (pts.size < 2) return null
        val tip = pts.last()
        var acc = 0.0
        var j = pts.size - 1
        while (j > 0 && acc < baselineM) {
            // A gap on pts[j] means the step j-1→j crosses a pause. This also returns null when
            // the tip itself is a gap point.
            if (pts[j].gap) return null   // never aim across a pause
            acc += haversine(pts[j - 1], pts[j]); j--
        }
        // The walk can reach index 0 before covering the baseline.
        if (acc < baselineM) return null
        // Maps bearing's −180..180 to 0..360. For example, −90 becomes 270.
        return (bearing(pts[j], tip) + 360) % 360
    }

    /** Heading-up target while moving with a usable accuracy (0..[HEADING_MAX_ACCURACY_M]), else null. */
    fun headingUpTarget(pts: List<TrackPoint>, accuracyM: Double?, moving: Boolean): Double? {
        if (!moving || accuracyM == null) return null
        if (accuracyM.isInfinite() || accuracyM.isNaN() || accuracyM < 0.0 || accuracyM > HEADING_MAX_ACCURACY_M) {
            return null
        }
        return headingUpBearing(pts, headingUpBaselineM(accuracyM))
    }

    fun distanceM(pts: List<TrackPoint>): Int = distanceSumM(pts).toInt()

    fun distanceSumM(pts: List<TrackPoint>): Double {
        if (pts.size < 2) return 0.0
        var d = 0.0
        for (i in 1 until pts.size) {
            // A gap point starts a new segment, so the jump from the point before the pause is not
            // counted.
            if (pts[i].gap) continue // 暂停点不计入距离
            d += haversine(pts[i - 1], pts[i])
        }
        return d
    }

    fun ascentM(pts: List<TrackPoint>, source: ElevSource = ElevSource.GPS): Int = ascentSumM(pts, source).toInt()

    fun ascentSumM(pts: List<TrackPoint>, source: ElevSource = ElevSource.GPS): Double =
        Elevation.fullAscent(pts, source)

    /** 转弯度：相邻航向累计转角（度）/ 路程（km）/ 300，封顶 1；路程 ≤0.1km 为 0。 */
    fun curviness(pts: List<TrackPoint>): Double {
        if (pts.size <= 2) return 0.0
        var sumTurn = 0.0
        for (i in 1 until pts.size - 1) {
            val bg1 = bearing(pts[i - 1], pts[i])
            val bg2 = bearing(pts[i], pts[i + 1])
            // Takes the short side of the turn. For example, 170° to −170° gives 340, which
            // becomes 20.
            sumTurn += ((bg2 - bg1).absoluteValue % 360).let { if (it > 180) 360 - it else it }
        }
        // distanceM truncates to whole metres, so tracks of 100 m or less give 0.
        val dist = distanceM(pts) / 1000.0
        if (dist <= 0.1) return 0.0
        // For example, 150° of turning over 1 km gives 0.5, and 600° per km caps at 1.
        return (sumTurn / dist / 300).coerceAtMost(1.0)
    }

    /** 均匀降采样到 count 个点。 */
    fun sample(pts: List<TrackPoint>, count: Int): List<TrackPoint> {
        if (count < 2 || pts.size <= count) return pts
        val out = ArrayList<TrackPoint>(count)
        for (i in 0 until count) {
            // First and last points are always included. For example, 11 points sampled to 3 gives
            // indices 0, 5 and 10.
            val idx = Math.round(i.toDouble() * (pts.size - 1) / (count - 1)).toInt()
            out.add(pts[minOf(idx, pts.size - 1)])
        }
        return out
    }

    /**
     * Ramer–Douglas–Peucker：保留偏离合弦 > [toleranceM] 米的点，其余剔除。
     * 水平误差用等距柱状投影（同 [perpDistM]）；首尾始终保留。toleranceM≤0 或点数≤2 直出。
     */
    fun simplify(pts: List<TrackPoint>, toleranceM: Double): List<TrackPoint> {
        if (pts.size <= 2 || toleranceM <= 0) return pts
        val keep = BooleanArray(pts.size)
        keep[0] = true
        keep[pts.size - 1] = true
        // An explicit stack keeps call depth constant however long the track is.
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to pts.size - 1)
        while (stack.isNotEmpty()) {
            val (s, e) = stack.removeLast()
            // A range with no interior point has nothing to drop.
            if (e <= s + 1) continue
            var maxD = 0.0
            var maxI = -1
            for (i in s + 1 until e) {
                val d = perpDistM(pts[i], pts[s], pts[e])
                if (d > maxD) {
                    maxD = d; maxI = i
                }
            }
            // maxI stays -1 when every interior point lies exactly on the chord. Interior indices
            // are always ≥ 1.
            if (maxI > 0 && maxD > toleranceM) {
                keep[maxI] = true
                stack.addLast(s to maxI)
                stack.addLast(maxI to e)
            }
        }
        return pts.filterIndexed { i, _ -> keep[i] }
    }

    /** 「lon,lat;lon,lat…」坐标串（6 位小数）；点数超过 [maxPoints] 时先降采样。 */
    fun polyline(pts: List<TrackPoint>, maxPoints: Int = 3000): String {
        if (pts.size < 2) return ""
        return (if (pts.size > maxPoints) sample(pts, maxPoints) else pts).joinToString(";") {
            // Locale.US keeps '.' as the decimal separator on every device. Longitude comes first.
            String.format(Locale.US, "%.6f,%.6f", it.lon, it.lat)
        }
    }

    /** 等距柱状投影下，p 到线段 a–b 的距离（米）。 */
    private fun perpDistM(p: TrackPoint, a: TrackPoint, b: TrackPoint): Double {
        val mLat = 111_320.0
        val mLon = 111_320.0 * cos(a.lat * PI / 180)
        val dx = (p.lon - a.lon) * mLon
        val dy = (p.lat - a.lat) * mLat
        val bx = (b.lon - a.lon) * mLon
        val by = (b.lat - a.lat) * mLat
        val len2 = bx * bx + by * by
        if (len2 <= 0) return sqrt(dx * dx + dy * dy)   // a==b：退化为点距
        // Clamping t makes points beyond either end measure to the nearer endpoint.
        val t = ((dx * bx + dy * by) / len2).coerceIn(0.0, 1.0)
        val px = dx - t * bx
        val py = dy - t * by
        return sqrt(px * px + py * py)
    }

    /** 多段时取最长（按距离）的无 gap 子段；无 gap 时原样返回。 */
    fun longestSegment(pts: List<TrackPoint>): List<TrackPoint> {
        if (pts.size < 2) return pts
        if (pts.none { it.gap }) return pts
        // Starting at -1 lets even a zero-length first segment be chosen.
        var best = emptyList<TrackPoint>(); var bestLen = -1.0
        var segStart = 0
        fun consider(fromInc: Int, toExc: Int) {
            val seg = pts.subList(fromInc, toExc)
            val len = (1 until seg.size).sumOf { haversine(seg[it - 1], seg[it]) }
            if (len > bestLen) { best = seg; bestLen = len }
        }
        for (i in 1 until pts.size) {
            // The gap point opens the next segment. Ties keep the earlier segment because the
            // comparison is strict.
            if (pts[i].gap) { consider(segStart, i); segStart = i }
        }
        consider(segStart, pts.size)
        return best
    }

    /** 段数：1 + 首点之后的 gap 点数。 */
    fun segmentCount(pts: List<TrackPoint>): Int {
        if (pts.size < 2) return 1
        // A gap flag on the first point is not counted.
        return 1 + (1 until pts.size).count { pts[it].gap }
    }

    fun durationS(pts: List<TrackPoint>): Int {
        if (pts.size < 2) return 0
        return ((pts.last().t - pts.first().t) / 1000).toInt().coerceAtLeast(0)
    }

    // ── 速度 ──

    /** 几何兜底速度门槛：段距小于此 m 时速度为 0。 */
    const val GEO_SPEED_MIN_MOVE_M = 15.0
    /** 几何兜底速度门槛：段间隔小于此 s 时速度为 0。 */
    const val GEO_SPEED_MIN_DT_S = 2.0

    /** m/s → km/h（四舍五入），负值/NaN/inf 为 0。 */
    fun speedKmh(speedMs: Double): Int {
        // NaN fails every comparison, so it must be checked explicitly.
        if (speedMs < 0 || speedMs.isInfinite() || speedMs.isNaN()) return 0
        return Math.round(speedMs * 3.6).toInt()
    }

    /** 相邻段几何兜底速度（km/h）：haversine / dt；gap 点、dt 或段距低于门槛为 0。 */
    fun geoSpeedKmh(prev: TrackPoint, p: TrackPoint): Int {
        if (p.gap) return 0
        // Times are in milliseconds. Short intervals and small moves give 0, so GPS jitter cannot
        // produce spikes.
        val dt = (p.t - prev.t) / 1000.0
        if (dt < GEO_SPEED_MIN_DT_S) return 0
        val dist = haversine(prev, p)
        if (dist < GEO_SPEED_MIN_MOVE_M) return 0
        return speedKmh(dist / dt)
    }

    /**
     * 点级速度（km/h）：点上有速度（≥0）时用之，否则相邻段几何兜底（prev=null 为 0）。
     */
    fun pointSpeedKmh(prev: TrackPoint?, p: TrackPoint): Int =
        if (p.speed >= 0) speedKmh(p.speed) else prev?.let { geoSpeedKmh(it, p) } ?: 0

    /** 逐点 pointSpeedKmh 扫峰，返回峰值点索引 + km/h（无正速度时为 null）。 */
    private fun maxSpeedPeak(pts: List<TrackPoint>): Pair<Int, Int>? {
        var bestI = -1
        // Only speeds above 0 can become the peak, and the first index wins ties.
        var bestKmh = 0
        for (i in pts.indices) {
            // For the first point getOrNull yields null, so it has no geometric fallback.
            val kmh = pointSpeedKmh(pts.getOrNull(i - 1), pts[i])
            if (kmh > bestKmh) { bestKmh = kmh; bestI = i }
        }
        return if (bestI >= 0) bestI to bestKmh else null
    }

    /** 峰值点索引。 */
    fun maxSpeedIndex(pts: List<TrackPoint>): Int? = maxSpeedPeak(pts)?.first

    /** 峰值 km/h（无则为 0）。 */
    fun maxSpeedKmh(pts: List<TrackPoint>): Int = maxSpeedPeak(pts)?.second ?: 0

    data class RideSummary(
        val distanceM: Int,
        val avgSpeedKmh: Int,
        val ascentM: Int,
        val pauseCount: Int,
    )

    /** 摘要：时长由调用方给出（负值按 0 计）。 */
    fun summary(pts: List<TrackPoint>, durationS: Int, elevSource: ElevSource = ElevSource.GPS): RideSummary {
        val dist = distanceM(pts)
        return RideSummary(
            distanceM = dist,
            avgSpeedKmh = avgKmh(dist, durationS),
            ascentM = ascentM(pts, elevSource),
            pauseCount = pauseCount(pts),
        )
    }

    /** 整条轨迹的平均速度（km/h）。 */
    fun avgSpeedKmh(pts: List<TrackPoint>): Int = avgKmh(distanceM(pts), durationS(pts))

    /** 平均速度（km/h）：距离/时长。 */
    fun avgKmh(distanceM: Int, durationS: Int): Int {
        if (durationS <= 0) return 0
        // For example, 10,000 m in 3600 s is 2.78 m/s, which rounds to 10 km/h.
        return speedKmh(distanceM / durationS.toDouble())
    }

    /** 停留次数：非 gap 相邻点间隔 ≥[PAUSE_MIN_GAP_S]s 且位移 <[PAUSE_MAX_MOVE_M]m 计一次。 */
    fun pauseCount(pts: List<TrackPoint>): Int {
        if (pts.size < 2) return 0
        var n = 0
        for (i in 1 until pts.size) {
            if (pts[i].gap) continue
            val durS = (pts[i].t - pts[i - 1].t) / 1000.0
            val dist = haversine(pts[i - 1], pts[i])
            // For example, 90 s between points with a 12 m move counts as one pause.
            if (durS >= PAUSE_MIN_GAP_S && dist < PAUSE_MAX_MOVE_M) n++
        }
        return n
    }
}
