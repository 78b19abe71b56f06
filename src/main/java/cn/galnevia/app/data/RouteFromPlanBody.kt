/*
 * Serializable body that describes a route from a start point to an end point, with optional via
 * points and routing options.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if title, start or end is missing; the other fields fall back to their defaults
 * when absent.
 */
@Serializable
data class RouteFromPlanBody(
    val title: String,
    val start: AiPlanPt,
    val end: AiPlanPt,
    val via: List<AiPlanPt> = emptyList(),
    val avoidCongestion: Boolean = false,
    val vehicleType: String? = null,
    val forceRoad: Map<String, String>? = null,
    val plan: String? = null,
    val plateNumber: String? = null,
)
