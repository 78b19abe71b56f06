/*
 * Maps a failed token request's HTTP status, error code and optional server text to one of nine
 * failure cases, then derives from each case whether it may be retried, a user-facing Chinese
 * message and an IntercomLeaveReason. classify is the entry point: callers pass the raw fields,
 * and the case keeps the cleaned server text, which message prefers over the built-in default.
 * Unauthorized and Banned hold no text, so their message is always the fixed default.
 */
package cn.galnevia.app.rally.intercom

/**
 * 令牌请求失败的友好拆解:只做语义与文案映射。
 */
sealed class IntercomTokenFailure {
    /** 401:登录已失效。 */
    data object Unauthorized : IntercomTokenFailure()

    /** 403 voice_locked:对讲被锁。 */
    data class Locked(val msg: String?) : IntercomTokenFailure()

    /** 404,或 403 且 code 未知:已不在队里。 */
    data class NotInTeam(val msg: String?) : IntercomTokenFailure()

    /** 409/410:这次集结已结束。 */
    data class Ended(val msg: String?) : IntercomTokenFailure()

    /** 503:对讲服务暂未开放。 */
    data class Off(val msg: String?) : IntercomTokenFailure()

    /** 429:使用人数过多。 */
    data class Limited(val msg: String?) : IntercomTokenFailure()

    /** 403 account_banned:账号已被暂停。 */
    data object Banned : IntercomTokenFailure()

    /** 403 phone_required:需先绑定手机号。 */
    data class PhoneRequired(val msg: String?) : IntercomTokenFailure()

    /** 其余状态码:可重试。 */
    data class Transient(val msg: String) : IntercomTokenFailure()

    /** 除 [Transient] 与 [Limited] 外都属永久错误,不可重试。 */
    val isPermanent: Boolean
        get() = when (this) {
            is Transient, is Limited -> false
            else -> true
        }

    /** 用户可读原因;对端未给文案时用默认文案。 */
    val message: String
        get() = when (this) {
            is Locked -> msg ?: "发起人是会员时,全队可用对讲"
            is NotInTeam -> msg ?: "你已不在这支队里"
            is Ended -> msg ?: "这次集结已结束"
            is Off -> msg ?: "对讲暂时没开放"
            is Limited -> msg ?: "今天用对讲的人太多了,请稍后再试"
            Unauthorized -> "登录状态已失效,请重新登录"
            Banned -> "账号已被暂停"
            is PhoneRequired -> msg ?: "发布内容前请先绑定手机号"
            is Transient -> msg
        }

    /** 对应的退场原因。 */
    val leaveReason: IntercomLeaveReason
        get() = when (this) {
            is Locked -> IntercomLeaveReason.Locked(msg)
            is NotInTeam -> IntercomLeaveReason.Removed
            is Ended -> IntercomLeaveReason.Ended
            is Off -> IntercomLeaveReason.ServiceOff
            Unauthorized -> IntercomLeaveReason.LoggedOut
            // The last three cases all become Failed; PhoneRequired and Limited pass message
            // rather than msg so the default text is used when the server sent none.
            Banned -> IntercomLeaveReason.Banned
            is PhoneRequired -> IntercomLeaveReason.Failed(message)
            is Limited -> IntercomLeaveReason.Failed(message)
            is Transient -> IntercomLeaveReason.Failed(msg)
        }

    companion object {
        // 对端 message 去空白后为空视为未提供。
        fun classify(status: Int, code: String?, message: String?): IntercomTokenFailure {
            val cleaned = message?.trim()?.takeIf { it.isNotEmpty() }
            // Status is checked first and code only matters under 403, so a 404 with code
            // "voice_locked" still yields NotInTeam.
            return when (status) {
                401 -> Unauthorized
                429 -> Limited(cleaned)
                503 -> Off(cleaned)
                // A null or unrecognised code under 403 falls to NotInTeam, which is permanent.
                403 -> when (code) {
                    "account_banned" -> Banned
                    "voice_locked" -> Locked(cleaned)
                    "phone_required" -> PhoneRequired(cleaned)
                    else -> NotInTeam(cleaned)
                }
                404 -> NotInTeam(cleaned)
                // Every other status, such as 500 or even a 2xx, becomes Transient with a network
                // default text, and only Transient and Limited count as retryable.
                409, 410 -> Ended(cleaned)
                else -> Transient(cleaned ?: "网络不给力,请检查网络后重试")
            }
        }
    }
}
