package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 下单返回: payParams(微信支付参数)或 orderString */
@Serializable
data class PayOrderResp(
    val outTradeNo: String,
    val product: String = "",
    val amountCents: Long = 0,
    val channel: String = "",
    val payParams: WechatPayParams? = null,
    val orderString: String? = null,
)
