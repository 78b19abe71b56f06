package cn.galnevia.app.ui.common

import cn.galnevia.app.data.PayProduct
import cn.galnevia.app.data.RepurchaseConfirm

/** 待确认的复购：商品与对应的确认信息。 */
class PendingPurchase(
    val product: PayProduct,
    val confirm: RepurchaseConfirm,
)
