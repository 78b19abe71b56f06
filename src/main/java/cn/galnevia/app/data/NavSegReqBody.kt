/*
 * Holds one route-segment request from a start point to an end point, with optional waypoints,
 * corridor points, trip gates and flags, made serializable through kotlinx.serialization.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Only start and end are required; every other field defaults to empty, false or null, so callers
 * set just the options they need.
 */
@Serializable
data class NavSegReqBody(
    val start: AiPlanPt,
    val end: AiPlanPt,
    val via: List<AiPlanPt> = emptyList(),
    val forceRoad: Map<String, String> = emptyMap(),
    val plan: String? = null,
    val avoidCongestion: Boolean = false,
    val clientMotoUnavailable: Boolean = false,
    val hold: Boolean = false,
    val candidates: Boolean = false,
    val corridor: List<NavCorridorPt> = emptyList(),
    val role: String? = null,
    val routeRef: String? = null,
    val plateNumber: String? = null,
    val tripVia: List<GatePt> = emptyList(),
    val resume: Boolean = false,
    val tripEnd: GatePt? = null,
    /** 非接驳段为 true:优先按指定道路(forceRoad)出段。 */
    val preferForce: Boolean = false,
)
