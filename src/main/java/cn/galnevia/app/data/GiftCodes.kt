package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 兑换码列表+引导 */
@Serializable(with = GiftCodesSerializer::class)
data class GiftCodes(
    val eligible: Boolean,
    val intro: String? = null,
    val items: List<GiftCodeItem> = emptyList(),
)
