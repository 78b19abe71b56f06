package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** server 下发的两渠道可用性。 */
@Serializable
data class PayChannelFlags(
    val wechat: Boolean = false,
    val alipay: Boolean = false,
)
