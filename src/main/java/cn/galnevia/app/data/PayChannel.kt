/*
 * Gives each payment channel a wire value and display labels; fromWire maps a server string back
 * to a channel.
 */
package cn.galnevia.app.data

/** 支付渠道：微信 wechat / 支付宝 alipay。 */
enum class PayChannel(val wire: String, val rowLabel: String, val buttonLabel: String) {
    WECHAT(wire = "wechat", rowLabel = "微信支付", buttonLabel = "微信支付"),
    ALIPAY(wire = "alipay", rowLabel = "支付宝", buttonLabel = "支付宝支付");

    companion object {
        /**
         * The match is exact and case-sensitive; null or unknown input gives null.
         */
        fun fromWire(s: String?): PayChannel? = entries.firstOrNull { it.wire == s }
    }
}
