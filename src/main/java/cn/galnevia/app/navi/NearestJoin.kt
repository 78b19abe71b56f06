/*
 * Finds where the current position P is closest to the remaining original route, and decides
 * whether rejoining there is worthwhile. compute projects P onto every edge of every remaining
 * segment and keeps the nearest point together with its arc length along the route. eligible,
 * skipM and remainM then judge and measure that Result. virtualSegments rebuilds the route from
 * the join point onward, and samplePoints spreads a point budget over it by length. fixState
 * separately classifies the location fix against the route start.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.ChinaBBox
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 就近回原路。给定位置 P 与剩余原路各段，求 P 到这些折线的最近点(JOIN)：
 *   J* = argmin_{(seg,edge) ∈ 剩余路段} dist(P, 该边线段)
 * 即对每相邻点对 [A,B] 求 P 的最近点，在所有候选中取最小，并给出 J* 沿原路的弧长。
 *
 * 几何用局部平面近似(按 P 的纬度余弦缩放经度)。
 */
object NearestJoin {

    // 拟闭环判定：起终点直线距离上限(米)。
    const val LOOP_MAX_M = 1000.0

    // 非闭环时，JOIN 沿原路的弧长占总长的比例上限。
    const val ONEWAY_MAX_FRACTION = 0.7

    // 最小增益(米)：dJoin 须 ≤ dStart − 2000 才成立。
    const val MIN_GAIN_M = 2000.0

    // 定位结果的最长有效时间(毫秒)。
    const val FIX_MAX_AGE_MS = 120_000L

    // 拟闭环判定：起终点直线距离占总长的比例上限。
    const val LOOP_MAX_FRACTION = 0.05

    /** 最近原路点的判定结果。 */
    class Result(
        /** 是否拟闭环(起点与终点几乎重合)。 */
        val loop: Boolean,
        /** 最近段下标(剩余段)与段内边下标。 */
        val segIndex: Int,
        val edgeIndex: Int,
        val t: Double,
        /** 最近点 J* (沿该边插值)。 */
        val join: AiPlanPt,
        /** J* 沿剩余原路的弧长 s_join(米)，s=0 起点 → s=totalM 终点。 */
        val sJoinM: Double,
        /** 剩余原路总长(米)。 */
        val totalM: Double,
        /** dist(P, J*)(米)。 */
        val dJoinM: Double,
        /** dist(P, 剩余原路起点)(米)。 */
        val dStartM: Double,
    )

    /**
     * East offset in metres from p0, where k is metres per degree of longitude at p0's latitude.
     */
    private fun eastM(p0: AiPlanPt, k: Double, p: AiPlanPt): Double =
        (p.lon - p0.lon) * k

    /**
     * North offset in metres from p0, using a fixed 110540 metres per degree of latitude.
     */
    private fun northM(p0: AiPlanPt, p: AiPlanPt): Double =
        (p.lat - p0.lat) * 110540.0

    /** 折线总长(米)。 */
    fun polylineM(pts: List<AiPlanPt>): Double =
        (0 until pts.size - 1).sumOf { ApproachPolicy.distanceM(pts[it], pts[it + 1]) }

    /**
     * 用所有「剩余原路段」求最近进入点；剩余为空、某段不足 2 点或总长为 0 时返回 null。
     * @param p 当前位置 @param segs 剩余各段路点(顺序沿主线)。
     */
    fun compute(p: AiPlanPt, segs: List<List<AiPlanPt>>): Result? {
        // Any segment with fewer than 2 points has no edge, so the whole input is rejected rather
        // than skipped.
        if (segs.isEmpty() || segs.any { it.size < 2 }) return null
        val totalM = segs.sumOf { polylineM(it) }
        if (totalM <= 0.0) return null

        // 闭环：剩余原路起点与终点几乎重合(≤ 总长 5% 且 ≤ 1000m)。
        val start = segs.first().first()
        val end = segs.last().last()
        // The loop threshold is the smaller of 1000 m and 5% of the length, e.g. totalM 12000
        // gives 600 m and totalM 30000 gives 1000 m.
        val loop = ApproachPolicy.distanceM(start, end) <= minOf(LOOP_MAX_M, LOOP_MAX_FRACTION * totalM)

        // 遍历每段每条边，求 P 的最近点；用累计弧长换算 s_join。
        val k = cos(Math.toRadians(p.lat)) * 111320.0   // 各边共用 P 的纬度余弦
        var bestD = Double.MAX_VALUE
        var bestSeg = 0; var bestEdge = 0; var bestT = 0.0
        var cum = 0.0; var sJoin = 0.0
        for (si in segs.indices) {
            val seg = segs[si]
            for (ei in 0 until seg.size - 1) {
                val a = seg[ei]; val b = seg[ei + 1]
                val ax = eastM(p, k, a); val ay = northM(p, a)
                val bx = eastM(p, k, b); val by = northM(p, b)
                val vx = bx - ax; val vy = by - ay
                val vv = vx * vx + vy * vy
                // Projects the origin onto edge a→b and clamps t to the edge; a zero-length edge
                // uses t = 0, so its distance is to a.
                val t = if (vv <= 0.0) 0.0 else (((0.0 - ax) * vx + (0.0 - ay) * vy) / vv).coerceIn(0.0, 1.0)
                val dx = ax + vx * t; val dy = ay + vy * t
                val d = sqrt(dx * dx + dy * dy)
                val segLen = ApproachPolicy.distanceM(a, b)
                // The strict comparison with 1e-9 means that on a tie the earliest edge in route
                // order is kept.
                if (d < bestD - 1e-9) {
                    // Arc length is the distance up to this edge plus the fraction t of this
                    // edge's distanceM length.
                    bestD = d; bestSeg = si; bestEdge = ei; bestT = t; sJoin = cum + t * segLen
                }
                // cum is never reset between segments, so sJoin is measured along the whole
                // remaining route.
                cum += segLen
            }
        }

        val a = segs[bestSeg][bestEdge]; val b = segs[bestSeg][bestEdge + 1]
        // J* is interpolated linearly in latitude and longitude using the planar t.
        val join = AiPlanPt(a.lat + (b.lat - a.lat) * bestT, a.lon + (b.lon - a.lon) * bestT, "路线切入点")
        return Result(
            loop = loop,
            segIndex = bestSeg,
            edgeIndex = bestEdge,
            t = bestT,
            join = join,
            sJoinM = sJoin,
            totalM = totalM,
            dJoinM = ApproachPolicy.distanceM(p, join),
            dStartM = ApproachPolicy.distanceM(p, start),
        )
    }

    /** dStart(整数米) = dist(fix,起点)。 */
    fun dStartM(p: AiPlanPt, routeStart: AiPlanPt): Int = ApproachPolicy.distanceM(p, routeStart).roundToInt()

    /** 就近回原路是否成立：须有足够距离增益；非闭环时 JOIN 还不能太靠后。 */
    fun eligible(r: Result): Boolean =
        r.dJoinM <= r.dStartM - MIN_GAIN_M &&
            (r.loop || r.sJoinM <= ONEWAY_MAX_FRACTION * r.totalM)

    /** 成立后跳过的原路长度(米)：按 sJoin 占总长的比例折算到路线距离，夹在 [0, routeDistanceM]。 */
    fun skipM(r: Result, routeDistanceM: Int): Int =
        (r.sJoinM / r.totalM * routeDistanceM).roundToInt().coerceIn(0, routeDistanceM)

    /** 剩余路线长度(米) = routeDistance − skip。 */
    fun remainM(r: Result, routeDistanceM: Int): Int = routeDistanceM - skipM(r, routeDistanceM)

    /** 四舍五入到整公里，下限 1。 */
    fun wholeKm(meters: Int): Int = kotlin.math.max(1, (meters + 500) / 1000)

    /** 带原路段下标的折线段。 */
    class VSeg(val seg: Int, val pts: List<AiPlanPt>) { val lenM: Double get() = polylineM(pts) }

    /**
     * 接入后的剩余路段：JOIN → 所在段剩余部分 → 后续各段顺序走；拟闭环时再从首段走回 JOIN。
     */
    fun virtualSegments(segs: List<List<AiPlanPt>>, r: Result): List<VSeg> {
        // The first piece starts at the join point and continues from b, the end of the best edge,
        // because drop skips a and everything before it.
        val out = mutableListOf<VSeg>()
        out += VSeg(r.segIndex, listOf(r.join) + segs[r.segIndex].drop(r.edgeIndex + 1))
        for (i in r.segIndex + 1 until segs.size) out += VSeg(i, segs[i])
        if (r.loop) {
            for (i in 0 until r.segIndex) out += VSeg(i, segs[i])
            // On a loop, the best segment's points up to a are followed by join, so the route
            // closes back at the entry point.
            out += VSeg(r.segIndex, segs[r.segIndex].take(r.edgeIndex + 1) + r.join)
        }
        return out
    }

    /** 沿一段折线按点序均匀取 count 个点(末点为该段真端点)；点数不够时返回除首点外的全部点。 */
    fun sampleAlong(cs: List<AiPlanPt>, count: Int): List<AiPlanPt> {
        if (cs.size < 2) return cs
        // When there are at least as many requested samples as edges, every point after the first
        // is returned.
        if (count >= cs.size - 1) return cs.drop(1)
        val res = ArrayList<AiPlanPt>(count)
        // Integer index stepping; e.g. 11 points with count 3 picks indices 3, 6 and 10.
        for (j in 1..count) res += cs[(cs.size - 1) * j / count]
        res[res.size - 1] = cs.last()
        return res
    }

    /**
     * 把 budget 个点按段长配额铺到 [vsegs](每段至少 1 个)，返回 `pt(lat,lon,"") to 段下标`。
     */
    fun samplePoints(vsegs: List<VSeg>, budget: Int): List<Pair<AiPlanPt, Int>> {
        // Each share is at least 1 m, so zero-length pieces still get a sample and tot stays
        // positive.
        val quota = vsegs.map { maxOf(1.0, it.lenM) }
        val tot = quota.sum()
        val out = mutableListOf<Pair<AiPlanPt, Int>>()
        vsegs.forEachIndexed { i, vs ->
            sampleAlong(vs.pts, max(1, (budget * quota[i] / tot).roundToInt())).forEach {
                // The label is dropped, and each point keeps the original segment index rather
                // than the virtual one.
                out += AiPlanPt(it.lat, it.lon, "") to vs.seg
            }
        }
        return out
    }

    /**
     * 定位状态：NEAR(距起点<300m) / FAR(≥300m) / ABROAD(不在国内范围) / DENIED(权限被拒) /
     * NO_FIX(无定位) / LOCATING(定位中)。
     */
    enum class FixState { LOCATING, NO_FIX, DENIED, ABROAD, NEAR, FAR }

    /**
     * 优先级：无 fix 时 DENIED > LOCATING > NO_FIX；有 fix 时先判 ABROAD，再按 300m 分 NEAR/FAR。
     */
    fun fixState(fix: AiPlanPt?, locating: Boolean, denied: Boolean, routeStart: AiPlanPt): FixState = when {
        // Without a fix, denial outranks an ongoing location attempt.
        fix == null -> when {
            denied -> FixState.DENIED
            locating -> FixState.LOCATING
            else -> FixState.NO_FIX
        }
        // The region check comes before distance, so a fix outside the box is ABROAD even when it
        // is near the start.
        !ChinaBBox.contains(fix.lat, fix.lon) -> FixState.ABROAD
        ApproachPolicy.distanceM(fix, routeStart) < ApproachPolicy.NEAR_START_M -> FixState.NEAR
        else -> FixState.FAR
    }
}
