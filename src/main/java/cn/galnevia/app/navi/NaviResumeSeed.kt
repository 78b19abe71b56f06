/*
 * Stores a serializable snapshot of a navigation destination, waypoints and route options, from
 * which computed properties rebuild the end point, an optional in-trip end and a display name.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.GatePt
import kotlinx.serialization.Serializable

/**
 * 导航续航种子：记下终点、途经点和路线归属等，用来重建刚才在走的那条路。
 */
@Serializable
data class NaviResumeSeed(
    /** 谁的种子。 */
    val owner: String = "",
    val endLat: Double,
    val endLon: Double,
    val endName: String? = null,
    val via: List<NaviResumeVia> = emptyList(),
    val keyVia: List<GatePt> = emptyList(),
    val car: Boolean = false,
    val avoidCongestion: Boolean = false,
    val routeKind: Boolean = false,
    val routeRef: String? = null,
    // 原路线归属
    val sourceRouteId: String? = null,
    val sourceRouteTitle: String? = null,
    val rallyRideId: String? = null,
    val rallyToEnd: Boolean = false,
    val quietExit: Boolean = false,
    /** 抵达清单的 tag。 */
    val arrivalTag: String? = null,
    val savedAtMs: Long = 0L,
    val aliveAtMs: Long = 0L,
    /** 在途段的终点；任一为 null 时 [tripEnd] 为 null。 */
    val tripEndLat: Double? = null,
    val tripEndLon: Double? = null,
) {
    /**
     * Builds a new AiPlanPt on every read from the stored end coordinates and name.
     */
    val end: AiPlanPt get() = AiPlanPt(endLat, endLon, endName)
    /**
     * Checking both values lets smart casts pass non-null Doubles straight into GatePt.
     */
    val tripEnd: GatePt? get() = if (tripEndLat != null && tripEndLon != null) GatePt(tripEndLat, tripEndLon) else null
    /**
     * A null or blank name falls back to "终点"; for example, "  " yields "终点".
     */
    val destName: String get() = endName?.takeIf(String::isNotBlank) ?: "终点"
}
