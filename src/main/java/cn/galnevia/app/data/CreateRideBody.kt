/*
 * Holds the serializable input for creating a ride; only title and meetPoint are required, and
 * every other field defaults to empty, zero or null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * The latitude and longitude fields are nullable, so a meeting or end point can be sent as text
 * alone.
 */
@Serializable
data class CreateRideBody(
    val title: String,
    val initiatorNickname: String = "",
    val meetPoint: String,
    val meetLat: Double? = null,
    val meetLon: Double? = null,
    val endPoint: String = "",
    val endLat: Double? = null,
    val endLon: Double? = null,
    val meetTime: String? = null,
    val capacity: Int = 0,
    val routeId: String? = null,
    val note: String? = null
)
