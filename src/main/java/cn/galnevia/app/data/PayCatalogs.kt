/*
 * Derives the payment channels that can be offered from the two optional catalogs; resolve keeps
 * the preferred channel or falls back in the order set by available.
 */
package cn.galnevia.app.data

/** 两条支付渠道的套餐目录 + 可用性。 */
data class PayCatalogs(val wechat: PayProductsResp? = null, val alipay: PayProductsResp? = null) {
    /** 某渠道的套餐目录(用于按所选渠道展示价格)。 */
    fun of(c: PayChannel): PayProductsResp? = if (c == PayChannel.WECHAT) wechat else alipay

    /** 各渠道是否可用：微信看 flag（无 flags 时退化为其套餐 channelReady）；支付宝需 flag 与其套餐 channelReady 同真。 */
    val available: List<PayChannel> get() {
        val flags = (wechat ?: alipay)?.channels
        // A non-null flag decides alone, even with no WeChat catalog; channelReady counts only
        // when neither catalog carries flags.
        val wx = (flags?.wechat)
            ?: (wechat?.channelReady == true)
        // Alipay is false when the flags or its own catalog are missing.
        val ali = flags?.alipay == true && alipay?.channelReady == true
        // WeChat is added first, so resolve falls back to it.
        return buildList { if (wx) add(PayChannel.WECHAT); if (ali) add(PayChannel.ALIPAY) }
    }

    /** 用户上次选的渠道若不可用则回退到首个可用渠道;都不可用返回 null。 */
    fun resolve(preferred: PayChannel): PayChannel? =
        available.let { if (it.contains(preferred)) preferred else it.firstOrNull() }
}
