package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 破冰免费活动报名凭据。
 *
 * eligible=true 表示当前可报名,expiresAt 为截止时刻;两字段缺失时分别取 false / null。
 */
@Serializable
data class IcebreakerOffer(
    val eligible: Boolean = false,
    val expiresAt: String? = null,
)
