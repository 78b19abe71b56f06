/*
 * Serializable route result where only the id is required; title, distance and duration default to
 * empty or zero.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteFromPlanResult(
    val routeId: String,
    val title: String = "",
    val distanceM: Int = 0,
    val durationS: Int = 0,
)
