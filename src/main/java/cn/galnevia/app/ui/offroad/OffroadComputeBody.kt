package cn.galnevia.app.ui.offroad

import kotlinx.serialization.Serializable

/** 入口计算请求体。 */
@Serializable
data class OffroadComputeBody(
    val polyline: String,
)
