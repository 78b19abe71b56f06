package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 首次骑行轨迹点。 */
@Serializable
data class FirstRidePoint(val lat: Double, val lon: Double, val t: Long)
