package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 一次骑行的轨迹点。
 */
@Serializable
data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val t: Long,
    val speed: Double,
    val gap: Boolean = false,
)
