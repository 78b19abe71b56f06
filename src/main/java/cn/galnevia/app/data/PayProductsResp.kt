/*
 * Serializable payment-products response; every field has a default, so missing keys fall back
 * instead of failing.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PayProductsResp(
    val channel: String = "wechat",
    val channelReady: Boolean = false,
    val note: String? = null,
    val products: List<PayProduct> = emptyList(),
    val channels: PayChannelFlags? = null,
)
