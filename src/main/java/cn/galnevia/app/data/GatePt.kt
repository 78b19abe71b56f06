package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 一个经纬度点。
 */
@Serializable
data class GatePt(
    val lat: Double,
    val lon: Double,
)
