package cn.galnevia.app.data

/** 页面渲染用的支付选择态。
 *  channels = 可用渠道;channel = 实际生效的一方;catalog = 该渠道的套餐目录。
 *  两个及以上渠道可用时才显示可点选的支付行。 */
data class PayChoice(
    val channels: List<PayChannel>,
    val channel: PayChannel?,
    val catalog: PayProductsResp?,
) {
    /**
     * One or zero channels leave nothing to choose, so the picker stays hidden.
     */
    val showPicker: Boolean get() = channels.size >= 2
}
