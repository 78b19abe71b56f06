package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// AI 途经点
@Serializable
data class AIWaypoint(
    val name: String = "",
    val lat: Double,
    val lon: Double,
    val reason: String = ""
)
