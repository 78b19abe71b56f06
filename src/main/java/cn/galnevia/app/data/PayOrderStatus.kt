package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 订单状态,缺省字段为空串 / granted=false */
@Serializable
data class PayOrderStatus(
    val outTradeNo: String = "",
    val status: String = "",
    val granted: Boolean = false,
)
