package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * AI 造路的每日配额。[limit] 为负表示不限次;[paid] 为会员配额。
 */
@Serializable
data class AIQuota(
    val kind: String = "plan",
    val used: Int = 0,
    val limit: Int = -1,
    val remaining: Int = 0,
    val paid: Boolean = false,
)
