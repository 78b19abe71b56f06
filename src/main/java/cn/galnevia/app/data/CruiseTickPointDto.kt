/*
 * Serializable single tick point; speed, heading and acc default to null, so they can be absent
 * when decoded.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruiseTickPointDto(
    val lng: Double,
    val lat: Double,
    val coord: String,
    val t: Long,
    val speed: Double? = null,
    val heading: Double? = null,
    val acc: Double? = null,
)
