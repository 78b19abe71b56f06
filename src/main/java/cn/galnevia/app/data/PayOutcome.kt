/*
 * Models a payment result as one of four cases, each carrying the text to show the user.
 */
package cn.galnevia.app.data

/** 支付结果: 成功 / 取消 / 确认中 / 失败,各带提示文案。 */
sealed class PayOutcome(val message: String) {
    /**
     * refreshed is true unless the caller passes false.
     */
    class Success(message: String, val refreshed: Boolean = true) : PayOutcome(message)
    class Cancelled : PayOutcome("已取消支付")
    class Pending : PayOutcome("支付结果确认中,稍后在会员页查看,请不要重复支付")
    class Failed(message: String) : PayOutcome(message)
}
