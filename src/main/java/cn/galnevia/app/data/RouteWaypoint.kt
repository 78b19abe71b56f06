/*
 * Serializable waypoint; no field has a default, so each must appear in decoded JSON.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteWaypoint(
    val seq: Int,
    val lat: Double,
    val lon: Double,
    val name: String,
)
