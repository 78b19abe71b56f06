package cn.galnevia.app.data

import kotlin.ranges.coerceIn

/** 车手标签结果：当前值、目标值与等级描述。 */
data class RiderTagResult(
    val id: String,
    val name: String,
    val level: Int,
    val current: Double,
    val target: Double,
    val unit: String,
    val rate: Double?,
    val atTop: Boolean,
    val levelDesc: String?,
    val nextDesc: String?,
    val order: Int,
) {
    /** 当前进度（0~1）。 */
    val progress: Float
        get() = if (target > 0) (current / target).coerceIn(0.0, 1.0).toFloat() else 0f

    /** 当前值与目标之比（不截断，可>1）；目标非正时为 0。 */
    val rank: Double get() = if (target > 0) current / target else 0.0
}
