/*
 * Serializable position report with required latitude and longitude; speed, heading, accuracy and
 * battery stay null unless given.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyPingBody(
    val coord: String = "bd09",
    val lat: Double,
    val lon: Double,
    val speedKmh: Double? = null,
    val headingDeg: Double? = null,
    val accuracyM: Double? = null,
    val coarse: Boolean = false,
    val batteryPct: Int? = null,
)
