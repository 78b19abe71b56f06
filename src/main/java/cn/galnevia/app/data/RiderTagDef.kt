package cn.galnevia.app.data

import kotlinx.serialization.json.JsonObject

/**
 * 一个骑行者标签定义。
 */
data class RiderTagDef(
    val id: String,          // 标识
    val name: String,
    val enabled: Boolean,
    /** 指标键。 */
    val metric: String,
    /** 指标来源。 */
    val source: String,
    /** 该指标要读的字段。 */
    val field: String?,
    val params: JsonObject,
    /** 按 level 排序的阈值梯。 */
    val levels: List<RiderTagLevelDef>,
)
