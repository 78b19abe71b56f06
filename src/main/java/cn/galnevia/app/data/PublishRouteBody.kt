/*
 * Defines the serializable request body that carries one route's author, title, trip statistics,
 * start point, waypoints, polyline and optional photo ids.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input when decoding, and a default-configured encoder
 * leaves them out of output while they still hold those defaults.
 */
@Serializable
data class PublishRouteBody(
    val author: String,
    val title: String,
    val difficulty: String? = null,
    val tags: List<String> = emptyList(),
    val vehicleType: String? = null,
    val distanceM: Int,
    val durationS: Int,
    val maxSpeedKmh: Int? = null,
    val avgSpeedKmh: Int? = null,
    val startLat: Double,
    val startLon: Double,
    val waypoints: List<PublishWaypoint>,
    val polyline: String,
    val ascentM: Int? = null,
    val maxAltM: Int? = null,
    val photoAssetIds: List<String>? = null,
)
