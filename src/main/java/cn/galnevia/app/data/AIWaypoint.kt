package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// AI 途经点
@Serializable
data class AIWaypoint(
    val name: String = "",
    val lat: Double,
    val lon: Double,
    val reason: String = "",
    /** 地形类别（路线点时间线按它上色）；缺省 null。 */
    val category: String? = null,
)
