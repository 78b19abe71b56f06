/*
 * Builds a PlanTrip from an unsaved PreviewRoute by choosing a start, the points to visit and one
 * road type per point. It returns null when too few points remain. alignTypes fits the route's
 * segment types to that count, and isLoopRequest picks the loop form. hereNamed rewrites
 * here-style names in both the preview and the trip through one per-name helper.
 */
package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.navi.RoadType

/**
 * 由预览路线构造行程。
 * [area]：首点作起点，其余为路点，缺失的分段类型补国道。
 * 无几何、起终点相近且途经点不少于 2 个时按回环处理：从首个途经点出发，经其余途经点再回到它。
 * 其余情况：有出发坐标时首点作起点，其余为路点。
 * [avoidsHighway] 时所有分段均按国道。
 */
fun planTrip(
    route: PreviewRoute,
    area: Boolean,
    hasGeometry: Boolean,
    avoidsHighway: Boolean,
): PlanTrip? {
    // Both coordinates must be present; if either is null, the first point is not split off as the
    // start.
    val hasStart = route.startLat != null && route.startLon != null
    val segTypes = route.segments?.map { RoadType.of(it.type) } ?: emptyList()
    if (area) {
        val s = route.points.firstOrNull() ?: return null
        val rest = route.points.drop(1)
        if (rest.isEmpty()) return null
        // 区域游：缺失的分段类型补国道
        return PlanTrip(
            s, rest, alignTypes(segTypes, rest.size, RoadType.NATIONAL, avoidsHighway),
        )
    }
    val trueStart = if (hasStart) route.points.firstOrNull() else null
    val e = route.points.lastOrNull() ?: return null
    val wps = route.waypoints.orEmpty().map { AiPlanPt(it.lat, it.lon, it.name) }
    // Loop example: waypoints A, B, C with the start near the last point give start A, points [B,
    // C, A] and three types.
    if (!hasGeometry && trueStart != null && isLoopRequest(trueStart, e) && wps.size >= 2) {
        // 回环：起 wps[0]、点 [wps[1..], wps[0]]
        val pts = wps.drop(1) + wps[0]
        // 分段类型去掉首段后与回环各段对齐
        return PlanTrip(
            start = wps[0], points = pts,
            types = alignTypes(segTypes.drop(1), pts.size, RoadType.ANY, avoidsHighway),
            loopsFromFirstWaypoint = true,
        )
    }
    // 有出发坐标时首点作为起点，不再计入路点
    val pts = if (hasStart) route.points.drop(1) else route.points
    // With start coordinates and only one point, dropping that point leaves nothing, so there is
    // no trip.
    if (pts.isEmpty()) return null
    return PlanTrip(
        trueStart, pts, alignTypes(segTypes, pts.size, RoadType.ANY, avoidsHighway),
    )
}

/** 把分段道路类型对齐到 [count] 段：缺失的用 [pad] 补齐；[avoidsHighway] 时全部为国道。 */
private fun alignTypes(segs: List<RoadType>, count: Int, pad: RoadType, avoidsHighway: Boolean): List<RoadType> =
    List(count) { if (avoidsHighway) RoadType.NATIONAL else segs.getOrNull(it) ?: pad }

/** 回环判定：起终点相距约 3 公里以内 */
fun isLoopRequest(a: AiPlanPt, b: AiPlanPt): Boolean {
    // Degree differences become rough metres: 0.02° latitude and 0.01° longitude give 2220² + 900²
    // = 5,738,400, which is under 9E6, so it counts as a loop.
    val dLat = (a.lat - b.lat) * 111_000
    val dLng = (a.lon - b.lon) * 90_000
    return dLat * dLat + dLng * dLng < 9E6 // < 3000²
}

/**
 * Passes name before serverName, and a null result becomes the stored name.
 */
private fun hereNamedName(serverName: String?, name: String): String? =
    RouteGenRules.savedHereName(name, serverName)

/**
 * Keeps the coordinates, and a null name stays null.
 */
private fun hereNamedPoint(serverName: String?, pt: AiPlanPt): AiPlanPt =
    AiPlanPt(pt.lat, pt.lon, pt.name?.let { hereNamedName(serverName, it) })

/**
 * 把“我的位置/现在/这里”一类名称换成可保存的名称，
 * 作用于预览路线的起终点名、各点名以及行程的起点和各点名。
 */
fun hereNamed(pr: PreviewRoute, t: PlanTrip, serverName: String?): Pair<PreviewRoute, PlanTrip> =
    pr.copy(
        startName = pr.startName?.let { hereNamedName(serverName, it) },
        endName = pr.endName?.let { hereNamedName(serverName, it) },
        points = pr.points.map { hereNamedPoint(serverName, it) },
    ) to t.copy(
        start = t.start?.let { hereNamedPoint(serverName, it) },
        points = t.points.map { hereNamedPoint(serverName, it) },
    )
