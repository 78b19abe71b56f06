package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// AI 规划的地图点
@Serializable
data class AiPlanPt(
    val lat: Double,
    val lon: Double,
    val name: String? = null
)
