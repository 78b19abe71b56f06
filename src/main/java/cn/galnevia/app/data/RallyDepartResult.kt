package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 集结出发操作的返回。
 *
 * 字段全部可空：任一缺失时置 null。
 */
@Serializable
data class RallyDepartResult(
    val ok: Boolean? = null,
    val departedAt: String? = null,
    val alreadyDeparted: Boolean? = null,
    val ridingCount: Int? = null,
    val pendingCount: Int? = null,
    val unsharedCount: Int? = null,
    val disabled: Boolean? = null,
    val notice: String? = null,
)
