/*
 * Builds the titles and the route-point timeline card for the plan result screen. Each title first
 * asks loopTripKind whether the trip loops from its first waypoint, and otherwise falls back to
 * routeTitle. routeTitle in turn uses isClosed, which hands the endpoints and the path to
 * Endpoints. PlanPointsCard stacks a start row, one row per waypoint and an end row, each drawn by
 * PlanPointRow; its closed flag and hint come from the caller.
 */
package cn.galnevia.app.ui.createroute

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.AIWaypoint
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.theme.Spacing
import cn.galnevia.app.ui.common.CapFontScale

/**
 * 规划结果页：路线标题（卡片 / 保存）与闭合判定，
 * 以及 `PlanPointsCard` 路线点时间线卡片。
 */

internal const val SAVED_PRIVATE_TOAST = "已保存到我的路线 · 仅自己可见"

/**
 * 识别从首个途径点出发并回到该点的行程：
 * 首个途径点有名称时返回 (「往返」/「环线」，首途径点名)，
 * 途径点不超过 2 个记为「往返」，否则为「环线」。
 */
internal fun loopTripKind(trip: PlanTrip?, route: PreviewRoute): Pair<String, String>? {
    // A null trip or a flag that is false or null both yield null.
    if (trip?.loopsFromFirstWaypoint != true) return null
    val waypoints = route.waypoints ?: emptyList()
    val first = waypoints.firstOrNull()?.name ?: return null
    // The count includes the first waypoint: two waypoints give "往返", and three give "环线".
    return (if (waypoints.size <= 2) "往返" else "环线") to first
}

internal fun planCardTitle(route: PreviewRoute, trip: PlanTrip?): String {
    // A loop trip wins over the route's own endpoints, e.g. "环线 · A".
    loopTripKind(trip, route)?.let { (kind, first) -> return "$kind · $first" }
    return routeTitle(route)
}

/**
 * Parts are joined with a bare "·", and a blank vibe label is dropped; with no vibe, a "往返" trip
 * from X gives "系统·往返·" followed by shortName(X).
 */
internal fun planSaveTitle(route: PreviewRoute, trip: PlanTrip?, vibeLabel: String?): String =
    loopTripKind(trip, route)?.let { (kind, first) ->
        listOfNotNull("系统", vibeLabel?.takeIf { it.isNotBlank() }, kind, shortName(first))
            .joinToString("·")
    } ?: routeTitle(route)

internal fun routeTitle(route: PreviewRoute): String {
    // Without a name, known start coordinates read "起点", while missing coordinates read "我的位置".
    val sn = route.startName ?: if (route.startLat != null && route.startLon != null) "起点" else "我的位置"
    if (isClosed(route)) {
        // Unlike loopTripKind, the noun here comes from the outAndBack flag, not from the waypoint
        // count.
        val noun = if (route.outAndBack) "往返" else "环线"
        return "$noun · $sn"
    }
    return "$sn → ${route.endName ?: "终点"}"
}

/**
 * 由起终点经纬度与路线轨迹（polyline 或路线点）判定路线是否闭合。
 */
internal fun isClosed(route: PreviewRoute): Boolean {
    // 经纬度任一为空则视为无此端点
    fun pt(lat: Double?, lon: Double?): Endpoints.Pt? =
        if (lat != null && lon != null) Endpoints.Pt(lat, lon) else null
    // A missing coordinate turns its endpoint into null, which is passed to isClosedLoop as is.
    return Endpoints.isClosedLoop(
        pt(route.startLat, route.startLon),
        pt(route.endLat, route.endLon),
        Endpoints.planPath(route.polyline, route.points.map { Endpoints.Pt(it.lat, it.lon) }),
    )
}

/**
 * 时间线点列：起点 + 途径点序号 + 终点「终」。
 */
@Composable
internal fun PlanPointsCard(
    startName: String,
    waypoints: List<AIWaypoint>,
    startCat: String,
    isClosed: Boolean,
    closeHint: String? = null,
) {
    WtCard {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // The hint is only shown under the start row when the route is closed.
            val primarySub = if (isClosed) closeHint else null
            PlanPointRow(
                "0",
                TerrainMeta.col(startCat),
                when {
                    // The hint's presence alone picks "往返" over "环线".
                    isClosed && primarySub != null -> "往返 · $startName"
                    isClosed -> "环线 · $startName"
                    else -> "起 · $startName"
                },
                subtitle = primarySub,
            )
            // Numbering starts at #1 because the start bubble is "0"; a missing category is
            // colored as "other".
            waypoints.forEachIndexed { i, wp ->
                PlanPointRow("#${i + 1}", TerrainMeta.col(wp.category ?: "other"), wp.name ?: "")
            }
            // On a closed route the end row repeats the start name instead of "终点".
            PlanPointRow("终", AppColors.pointEnd, "终 · ${if (isClosed) startName else "终点"}", labelColor = AppColors.card, isEnd = true)
        }
    }
}

/**
 * 一行路线点：圆形编号气泡（气泡内字号不随系统放大）+ 点名，可带一行灰色副文。
 */
@Composable
private fun PlanPointRow(
    label: String,
    color: Color,
    text: String,
    labelColor: Color = AppColors.card,
    isEnd: Boolean = false,
    /** 点名下的灰色副文，为空或空白则不显示 */
    subtitle: String? = null,
) {
    Column(horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(color, CircleShape)
                    // 终点气泡加描边
                    .then(if (isEnd) Modifier.border(1.dp, AppColors.pointEndEdge, CircleShape) else Modifier),
                contentAlignment = Alignment.Center,
            ) { CapFontScale(1.0f) { Text(text = label, color = labelColor, style = WtType.action) } }
            Spacer(Modifier.size(10.dp))
            // The weight lets the name take the rest of the row's width after the bubble and
            // spacer.
            Text(text, color = AppColors.ink, style = WtType.body, modifier = Modifier.weight(1f))
        }
        val sub = subtitle?.trim()?.takeIf { it.isNotEmpty() }
        if (sub != null) {
            // The 30dp start padding equals the 20dp bubble plus the 10dp spacer, so the subtitle
            // lines up under the point name.
            Text(
                sub,
                color = AppColors.sub,
                style = WtType.micro,
                modifier = Modifier.padding(start = 30.dp),
            )
        }
    }
}
