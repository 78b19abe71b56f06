package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// 路段风格分流
@Serializable
data class AISegmentRec(
    val type: String = "any",
    val reason: String = ""
)
