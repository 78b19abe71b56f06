/*
 * Holds a navigation plan as a start point, an ordered list of target points and one road type per
 * leg (start→points[0], points[0]→points[1] and so on), plus many optional notices and flags. The
 * companion builds plans from a route detail (dense polyline sampling, or a waypoint-by-waypoint
 * fallback), from a mid-route join, a saved route, an AI itinerary, a single destination or a
 * NavSegmentPlan. Builders first create a base plan, then layer routeRef, approachFrom or entry
 * flags on top with copy. The computed properties read the finished plan to decide whether a
 * segment skeleton is wanted and which start notice and toast to show.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavRoadSwitch
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.NaviPrefs
import cn.galnevia.app.data.RoadClass
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.RouteRef
import cn.galnevia.app.data.RouteSegment
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.data.SingleNotice
import cn.galnevia.app.data.parseBd09Polyline

import com.baidu.mapapi.model.LatLng

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 分段导航规划：起点 + 各点 + 每段道路类型。
 * 可由 AI 行程、已存线路、线路详情或单点目的地构建。
 */
data class SegmentPlan(
    val start: AiPlanPt,
    val points: List<AiPlanPt>,
    val types: List<RoadType>,
    val avoidCongestion: Boolean = NaviPrefs.avoidCongestion,
    /** 结构化分段 */
    val legs: List<NavLeg> = emptyList(),
    val vehicleHint: String? = null,
    val routeRoadHint: String? = null,
    val roadSwitches: List<NavRoadSwitch> = emptyList(),
    /** 降级说明；汽车启程时作为提示 */
    val degradedNote: String? = null,
    val singleNotice: SingleNotice? = null,
    val gateway: String? = null,
    /** 强制道路类型 */
    val forceRoad: Map<String, String> = emptyMap(),
    /** 分段规划说明（启程 toast 用） */
    val segmentNote: String? = null,
    /** 来源线路 id / 标题（由线路详情构建时填） */
    val sourceRouteId: String? = null,
    val sourceRouteTitle: String? = null,
    /** 摩托车启程提示 */
    val motoUsageNote: String? = null,
    val tripConfirm: MotoGateStore.TripConfirm? = null,
    val rallyRideId: String? = null,
    val rallyToEnd: Boolean = false,
    val quietExit: Boolean = false,
    val arrivalTag: String? = null,
    /** 接入起点 */
    val approachFrom: AiPlanPt? = null,
    val gateEngineDown: Boolean = false,
    val userCarMode: Boolean = false,
    val routeKind: Boolean = false,
    val approachSeg: NavSegmentPlan? = null,
    /** 从线路中途切入（[Companion.fromRouteDetailJoined]） */
    val joinedMidRoute: Boolean = false,
    /** 线路引用：RouteRef.clean(线路 id) */
    val routeRef: String? = null,
    val previewFirst: Boolean = false,
    /** 由 [Companion.entry] 构建时为 true */
    val segmentFirst: Boolean = false,
    val resumeVia: List<AiPlanPt>? = null,
    val keyVia: List<AiPlanPt>? = null,
) {

    /**
     * Falls back to "终点" when points is empty.
     */
    val destName: String get() = points.lastOrNull()?.name ?: "终点"

    /**
     * 启程提示：汽车有降级说明或摩托有用车提示时返回 (文案, 是否为汽车降级提示)，否则 null。
     */
    fun startNotice(vehicle: NaviVehicle): Pair<String, Boolean>? = when {
        // Only CAR and MOTO produce a notice; the Boolean tells whether the text is the car
        // degradation note.
        vehicle == NaviVehicle.CAR && !degradedNote.isNullOrBlank() ->
            degradedNote to true
        vehicle == NaviVehicle.MOTO && !motoUsageNote.isNullOrBlank() ->
            motoUsageNote to false
        else -> null
    }

    /**
     * True when the plan itself needs a skeleton or a builder set previewFirst or segmentFirst.
     */
    val wantsSkeleton: Boolean get() = needsSegmentSkeleton || previewFirst || segmentFirst

    val needsSegmentSkeleton: Boolean get() = when {
        // More than one leg means the plan is already segmented, so this returns false even when
        // an EXPRESS type or a long approach is present.
        legs.size > 1 -> false
        types.contains(RoadType.EXPRESS) -> true
        // Example: a start 1° of latitude away from points[0] gives about 110.5 km, which is above
        // the 80 km threshold, so a skeleton is needed.
        approachKm > APPROACH_NEEDS_PLAN_KM -> true
        else -> false
    }

    /** 起点到第一个点的近似直线距离（公里）。 */
    val approachKm: Double get() {
        // With no points there is no approach, so the distance is 0 and the long-approach check in
        // needsSegmentSkeleton never fires.
        val to = points.firstOrNull() ?: return 0.0
        // Flat-earth approximation: about 110,540 m per degree of latitude, and 111,320 m per
        // degree of longitude scaled by the cosine of the mean latitude.
        val dLat = (start.lat - to.lat) * 110_540
        val dLon = (start.lon - to.lon) * 111_320 * kotlin.math.cos((start.lat + to.lat) / 2 * Math.PI / 180)
        return sqrt(dLat * dLat + dLon * dLon) / 1000
    }

    /**
     * 启程 toast 单行：segmentNote 与未被 startNotice 采用的 degradedNote 以 " · " 拼接；都为空返 null。
     */
    fun startToast(vehicle: NaviVehicle): String? {
        // The text already used by startNotice is kept so the toast does not repeat it.
        val ttsNote = startNotice(vehicle)?.first
        return buildList {
            segmentNote?.takeIf { it.isNotBlank() }?.let { add(it) }
            // For CAR, a non-blank degradedNote equals ttsNote and is dropped; for MOTO, it is
            // still added after segmentNote.
            degradedNote?.takeIf { it.isNotBlank() && it != ttsNote }?.let { add(it) }
        }.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    companion object {
        /**
         * Only national roads and expressways get a specific type; every other road class maps to
         * ANY.
         */
        fun roadTypeOf(rc: RoadClass): RoadType = when (rc) {
            RoadClass.national -> RoadType.NATIONAL
            RoadClass.expressway -> RoadType.EXPRESS
            else -> RoadType.ANY
        }

        /**
         * 由线路详情构建：segments 都有 polyline 时密集采样，否则按 waypoints 逐段；
         * 接入起点由 [approach] 与 [here] 决定。
         */
        fun fromRouteDetail(
            d: RouteDetail,
            approach: ReplicateApproach? = null,
            here: AiPlanPt? = null,
        ): SegmentPlan? {
            // A null from routeOnly (no usable polylines and too few waypoints) propagates; the
            // approach is resolved against the route's own start point.
            var p = routeOnly(d) ?: return null
            p = p.copy(
                approachFrom = ApproachPolicy.resolve(approach, here, p.start),
                routeKind = true,
                routeRef = RouteRef.clean(d.id),
            )
            return p
        }

        /**
         * This is a target, not a hard cap: dense rounds each segment's share separately and gives
         * every segment at least one sample, so the total can differ from 14.
         */
        private const val DENSE_BUDGET = 14
        private const val APPROACH_NEEDS_PLAN_KM = 80.0

        /**
         * 每段 polyline 解码坐标；无 segments、任一段缺 polyline 或任一段点数不足 2 → null。
         */
        fun denseCoords(d: RouteDetail): List<List<AiPlanPt>>? {
            // Sorting by seq keeps this index order aligned with fromRouteDetailJoined, which
            // indexes the sorted segments with the same positions.
            val segs = d.segments.sortedBy { it.seq }
            if (segs.isEmpty() || segs.any { it.polyline.isBlank() }) return null
            val coords = segs.map { s -> parseBd09Polyline(s.polyline).map { AiPlanPt(it.latitude, it.longitude) } }
            // Returns null if any segment decodes to fewer than 2 coordinates.
            return coords.takeIf { c -> c.none { it.size < 2 } }
        }

        /**
         * 从中途切入点 [join] 起沿线路剩余部分采样；段/边索引越界或采样为空 → null。
         */
        fun fromRouteDetailJoined(d: RouteDetail, join: NearestJoin.Result, here: AiPlanPt?): SegmentPlan? {
            // Sorted the same way as in denseCoords, so a segment index si from the samples points
            // at the matching segment here.
            val segs = d.segments.sortedBy { it.seq }
            val coords = denseCoords(d) ?: return null
            val last = coords.size
            // edgeIndex must name an existing edge, so its range is 0 up to the segment's vertex
            // count minus 2.
            if (join.segIndex !in 0 until last || join.edgeIndex !in 0 until coords[join.segIndex].size - 1) return null
            val full = NearestJoin.virtualSegments(coords, join)
            val sampled = NearestJoin.samplePoints(full, DENSE_BUDGET)
            if (sampled.isEmpty()) return null
            // A loop route ends back at the join point, so the end label reflects that instead of
            // the last waypoint name.
            val endNm = if (join.loop) "回到切入点" else (d.waypoints?.lastOrNull()?.name ?: "终点")
            // Only the final sampled point is renamed; the names of the other points come from the
            // sampler.
            val pts = sampled.map { (p, _) -> p }.toMutableList().apply { this[lastIndex] = last().copy(name = endNm) }
            // Each sample carries the index of the segment it came from, so each leg's type
            // follows that segment's road class.
            val renumber = sampled.map { (_, si) -> roadTypeOf(segs[si].roadClass) }
            // Here the approach is resolved against the join point, not the route start, and uses
            // Here(false), unlike the saved-route path.
            return SegmentPlan(
                start = join.join,
                points = pts,
                types = renumber,
                sourceRouteId = d.id,
                sourceRouteTitle = d.title,
                routeKind = true,
                joinedMidRoute = true,
                routeRef = RouteRef.clean(d.id),
            ).copy(approachFrom = ApproachPolicy.resolve(ReplicateApproach.Here(false), here, join.join))
        }

        /** 线路骨架：segments 都有 polyline 时走 [dense]，否则按 waypoints 逐段。 */
        private fun routeOnly(d: RouteDetail): SegmentPlan? {
            val segs = d.segments.sortedBy { it.seq }
            // If dense sampling fails (a segment decodes to fewer than 2 points), the code falls
            // back to the waypoints.
            if (segs.isNotEmpty() && segs.none { it.polyline.isBlank() }) dense(d, segs)?.let { return it }
            val wps = d.waypoints?.sortedBy { it.seq } ?: return null
            val pts = wps.map { AiPlanPt(it.lat, it.lon, it.name) }
            if (pts.size < 2) return null
            // Types are keyed by segment seq: the leg ending at waypoint i uses the segment with
            // seq i. For example, 3 waypoints give legs that look up seq 1 and 2, and a missing
            // seq becomes ANY.
            val byTo = d.segments.associate { it.seq to roadTypeOf(it.roadClass) }
            val types = (1 until pts.size).map { byTo[it] ?: RoadType.ANY }
            return SegmentPlan(start = pts[0], points = pts.drop(1), types = types,
                sourceRouteId = d.id, sourceRouteTitle = d.title)
        }

        /**
         * 各段 polyline 按 distanceM 比例分摊 [DENSE_BUDGET] 个采样点；起点为首段首点，末点带终点名。
         */
        private fun dense(d: RouteDetail, segs: List<RouteSegment>): SegmentPlan? {
            val coords = segs.map { parseBd09Polyline(it.polyline) }
            if (coords.any { it.size < 2 }) return null
            // Clamping each distance to at least 1 m keeps totalM positive, so the division on the
            // next lines is safe even when all distances are zero.
            val totalM = segs.sumOf { it.distanceM.coerceAtLeast(1) }
            val firstName = d.waypoints?.firstOrNull()?.name ?: "起点"
            val lastName = d.waypoints?.lastOrNull()?.name ?: "终点"
            val start = coords[0].first().let { AiPlanPt(it.latitude, it.longitude, firstName) }
            val pts = mutableListOf<AiPlanPt>()
            val types = mutableListOf<RoadType>()
            segs.forEachIndexed { i, seg ->
                val typ = roadTypeOf(seg.roadClass)
                val raw = seg.distanceM.coerceAtLeast(1)
                // Example: with segments of 30,000 m and 10,000 m, the shares are 30000·14/40000 =
                // 10.5 → 11 and 3.5 → 4, giving 15 samples in total.
                val cap = (raw * DENSE_BUDGET.toDouble() / totalM).roundToInt().coerceAtLeast(1)
                val samp = sampleAlong(coords[i], cap)
                samp.forEach { p ->
                    pts.add(AiPlanPt(p.latitude, p.longitude, ""))
                    types.add(typ)
                }
            }
            if (pts.isEmpty()) return null
            // The last sample is the end of the last segment, so it takes the final waypoint's
            // name.
            pts[pts.lastIndex] = AiPlanPt(pts.last().lat, pts.last().lon, lastName)
            return SegmentPlan(
                start = start, points = pts, types = types,
                sourceRouteId = d.id, sourceRouteTitle = d.title,
            )
        }

        /** 按顶点序号均匀取 cap 个点（末点为段末）；cap ≥ 段边数 → 除首点外全部顶点。 */
        private fun sampleAlong(cs: List<LatLng>, cap: Int): List<LatLng> {
            // Segments with fewer than 2 vertices are returned unchanged.
            if (cs.size < 2) return cs
            // The first vertex is skipped because it coincides with the start or with the previous
            // segment's end.
            if (cap >= cs.size - 1) return cs.drop(1)
            val out = ArrayList<LatLng>(cap)
            for (k in 1..cap) {
                // Integer division spreads the picks evenly. For example, 11 vertices (10 edges)
                // with cap 4 pick indices 2, 5, 7 and 10; k = cap always lands on the last vertex.
                val i = (cs.size - 1) * k / cap
                out.add(cs[i])
            }
            out[out.lastIndex] = cs.last()
            return out
        }

        /**
         * 已存线路：
         *  ① hasStart → 首点为起点、其余为点，接入起点按 [here] 解析。
         *  ② 无 hasStart 且 [here] 非 null → 起点 = [here]，整条线为点。
         *  ③ 无 hasStart 且 [here] 为 null → 首点为起点、其余为点。
         *  无点，或 ①③ 不足 2 点 → null。
         */
        fun fromSaved(r: SavedRoute, here: AiPlanPt? = LastFix.fresh()): SegmentPlan? =
            savedPlan(r, here)?.copy(routeRef = RouteRef.clean(r.id.lowercase()))

        private fun savedPlan(r: SavedRoute, here: AiPlanPt?): SegmentPlan? {
            if (r.hasStart) {
                if (r.points.size < 2) return null
                val pts = r.points.drop(1)
                val start = r.points[0]
                // Types are indexed by leg after dropping the start, so segmentTypes[0] applies to
                // the leg start→points[0]; missing entries go through RoadType.of(null).
                val types = pts.indices.map { RoadType.of(r.segmentTypes.getOrNull(it)) }
                // The approach to the saved start is resolved from here with Here(true).
                val approach = ApproachPolicy.resolve(ReplicateApproach.Here(true), here, start)
                return SegmentPlan(
                    start = start,
                    points = pts,
                    types = types,
                    approachFrom = approach,
                    routeKind = true,
                )
            }
            if (r.points.isEmpty()) return null
            if (here != null) {
                val pts = r.points
                // Every saved point is a target here, and segmentTypes[i] is the type of the leg
                // ending at point i.
                val types = pts.indices.map { RoadType.of(r.segmentTypes.getOrNull(it)) }
                return SegmentPlan(start = here, points = pts, types = types, routeKind = true)
            }
            if (r.points.size < 2) return null
            val pts = r.points.drop(1)
            // With points[0] used as the start, the first type is dropped so the remaining types
            // still line up with their legs.
            val types = r.segmentTypes.drop(1)
            val start = r.points[0]
            val segTypes = pts.indices.map { RoadType.of(types.getOrNull(it)) }
            return SegmentPlan(start = start, points = pts, types = segTypes, routeKind = true)
        }

        /**
         * AI 行程：[segTypes]=各段道类，不足补 [pad]；[allNational] 时全部改为国道。
         */
        fun fromPlan(
            start: AiPlanPt, points: List<AiPlanPt>, segTypes: List<String>,
            pad: RoadType, allNational: Boolean,
            approachFrom: AiPlanPt? = null,
        ): SegmentPlan? {
            if (points.isEmpty()) return null
            var types = segTypes.map { RoadType.of(it) }
            // Example: 3 points with segTypes ["a"] give [of(a), pad, pad]; extra types beyond the
            // point count are cut off by take on the next line.
            while (types.size < points.size) types = types + pad
            types = types.take(points.size)
            // allNational replaces every type, including the padded ones, with NATIONAL.
            if (allNational) types = types.map { RoadType.NATIONAL }
            return SegmentPlan(start = start, points = points, types = types,
                approachFrom = approachFrom, routeKind = true)
        }

        /** 与 [single] 相同，另设 segmentFirst。 */
        fun entry(
            start: AiPlanPt,
            end: AiPlanPt,
            note: String,
            avoidCongestion: Boolean = NaviPrefs.avoidCongestion,
        ): SegmentPlan = single(start, end, note, avoidCongestion).copy(segmentFirst = true)

        /** 把 [from] 的车队/到达标记与 segmentFirst 带到 [to]。 */
        fun carryEntryIdentity(from: SegmentPlan, to: SegmentPlan): SegmentPlan = to.copy(
            rallyRideId = from.rallyRideId,
            rallyToEnd = from.rallyToEnd,
            quietExit = from.quietExit,
            arrivalTag = from.arrivalTag,
            segmentFirst = from.segmentFirst,
        )

        /** 单段：起点 → 终点一整段，[note] 作为 segmentNote。 */
        fun single(
            start: AiPlanPt,
            end: AiPlanPt,
            note: String,
            avoidCongestion: Boolean = NaviPrefs.avoidCongestion,
        ): SegmentPlan =
            SegmentPlan(
                start = start, points = listOf(end),
                types = listOf(RoadType.ANY), avoidCongestion = avoidCongestion,
                segmentNote = note,
            )

        /** 分段说明：段数，以及首个高速段的上高速地点（如有）。 */
        fun segmentedNote(legs: List<NavLeg>): String =
            "已按 ${legs.size} 段规划${legs.firstOrNull { it.isExpress }?.from?.takeIf { it.isNotBlank() }
                ?.let { " · 上高速 $it" } ?: ""}"

        /** 把 NavSegmentPlan 的途经点与分段转成 SegmentPlan。 */
        fun fromSegmentPlan(
            start: AiPlanPt,
            end: AiPlanPt,
            seg: NavSegmentPlan,
            force: Map<String, String>,
            avoidCongestion: Boolean,
        ): SegmentPlan = SegmentPlan(
            start = start,
            points = seg.via.map { AiPlanPt(it.lat, it.lon, it.name) } + end,
            types = seg.via.map { RoadType.of(it.road) } + RoadType.of(seg.legs.lastOrNull()?.road),
            avoidCongestion = avoidCongestion,
            legs = seg.legs,
            vehicleHint = seg.vehicle,
            routeRoadHint = seg.routeRoad,
            roadSwitches = seg.switches ?: emptyList(),
            degradedNote = seg.reason.takeIf { seg.degraded == true },
            singleNotice = seg.singleNotice,
            gateway = seg.gateway,
            forceRoad = force,
            segmentNote = segmentedNote(seg.legs),
        )
    }
}
