package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 骑手自选的途经点(AI 造路请求里按顺序带上)。 */
@Serializable
data class AIPlanVia(
    val name: String,
    val lat: Double,
    val lon: Double,
)
