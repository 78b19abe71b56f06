package cn.galnevia.app.ui.share

/**
 * 微信授权回来后,UI 该做的事 —— [WeChatAuthState.check] 的结论(见 [WeChatAuthState.Verdict])
 * 加上微信回调的 errCode,在这里折成**一件事**:
 * - [Exchange]:用回来的 code 换一次 token
 * - [Notice]:一条提示文案,[Notice.keepWaiting] 标明是否继续等待授权回调
 * - [Cancelled]:用户取消了授权(errCode -2 / -4)——只收尾,不弹提示
 * - [Ignore]:与本机在途 state 对不上且已取消的回调,直接丢弃
 *
 * 纯函数([decide]),不碰 Context。
 */
sealed interface WeChatAuthOutcome {
    data class Exchange(val code: String) : WeChatAuthOutcome
    data class Notice(val text: String, val keepWaiting: Boolean) : WeChatAuthOutcome
    data object Cancelled : WeChatAuthOutcome
    /** 静默丢弃的回调。 */
    data object Ignore : WeChatAuthOutcome

    companion object {
        /** 微信回调 errCode:用户取消。 */
        private const val ERR_USER_CANCEL = -2
        /** 微信回调 errCode:授权被拒绝。 */
        private const val ERR_AUTH_DENIED = -4
        /** 微信回调 errCode:授权成功。 */
        private const val ERR_OK = 0

        /** 用户可见的提示文案。 */
        const val NOTICE_NOT_BACK = "微信授权没有回来,再试一次"

        /**
         * [verdict] = 本地 state 核对的结论;[errCode]/[code] = 微信回调里的字段。
         *
         * - MATCH:成功且带回 code → [Exchange];已取消 → [Cancelled];否则提示失败并附 errCode。
         * - MISMATCH:已取消 → [Ignore];否则提示授权没有回来,并继续等待。
         * - NONE / EXPIRED:已取消 → [Cancelled];否则提示授权没有回来,不再等待。
         */
        fun decide(verdict: WeChatAuthState.Verdict, errCode: Int, code: String?): WeChatAuthOutcome {
            // Both -2 and -4 count as a cancel. A cancel never produces a Notice, whatever the
            // verdict.
            val cancelled = errCode == ERR_USER_CANCEL || errCode == ERR_AUTH_DENIED
            return when (verdict) {
                WeChatAuthState.Verdict.MATCH ->
                    if (errCode == ERR_OK && !code.isNullOrEmpty()) {
                        Exchange(code)
                    } else if (cancelled) {
                        Cancelled
                    } else {
                        // errCode 0 with a null or empty code also lands here, so the text shows
                        // "(0)". Waiting stops because check already cleared the pending state on
                        // MATCH.
                        Notice("微信授权失败($errCode),请重试或用其它方式登录", keepWaiting = false)
                    }
                // 在途 state 仍保留,未取消时继续等待正牌回调
                WeChatAuthState.Verdict.MISMATCH ->
                    if (cancelled) Ignore else Notice(NOTICE_NOT_BACK, keepWaiting = true)
                // 没有在途授权,或在途授权已过期
                WeChatAuthState.Verdict.NONE,
                WeChatAuthState.Verdict.EXPIRED ->
                    if (cancelled) Cancelled else Notice(NOTICE_NOT_BACK, keepWaiting = false)
            }
        }
    }
}
