package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 服务端下单后返回的微信支付调起参数,原样填进 PayReq。 */
@Serializable
data class WechatPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
