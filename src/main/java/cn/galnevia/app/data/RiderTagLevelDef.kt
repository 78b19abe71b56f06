package cn.galnevia.app.data

import kotlinx.serialization.json.JsonObject

/** 标签的一个等级（阈值梯上的一档）。 */
data class RiderTagLevelDef(
    val level: Int,
    val threshold: Double,
    val unit: String,
    val desc: String,
    val params: JsonObject,
)
