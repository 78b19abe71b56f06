/*
 * Maps disclosure acknowledgement and microphone status to the next gate of the intercom entry.
 * The store-backed overload reads acknowledgement per account and action, then delegates to the
 * pure overload, whose branch order fixes precedence.
 */
package cn.galnevia.app.rally.intercom

/**
 * 入口初判：按顺序决定对讲入口落哪道门(拦下/弹告知层/走系统框/过关)。
 * 无副作用的决策函数，可整张表测。
 */
enum class IntercomPrecheck {
    /** 该账户尚未确认告知：弹告知层(绝不先召麦权)。 */
    NEED_DISCLOSURE,
    /** 已确认告知、麦权尚无定论：召麦权。 */
    NEED_PERMISSION,
    /** 麦权已明确被拒(先于告知判定)。 */
    DENIED,
    /** 已确认告知、且麦权已授予：过关。 */
    GO
    ;

    companion object {
        /** 账户 [accountId] 对 [action] 的告知确认状态取自 [store]，再结合麦权状态 [mic] 决定落哪道门。 */
        fun next(action: IntercomAction, accountId: String?, mic: IntercomMicStatus, store: IntercomDisclosureStore): IntercomPrecheck =
            next(disclosed = store.acknowledged(accountId, action), mic = mic)

        /**
         * Example: disclosed=false with mic GRANTED yields NEED_DISCLOSURE, while any input with
         * mic DENIED yields DENIED.
         */
        fun next(disclosed: Boolean, mic: IntercomMicStatus): IntercomPrecheck = when {
            // 明确拒绝优先于告知
            mic == IntercomMicStatus.DENIED -> DENIED
            // 没通过告知，哪怕权限已授予也不进。告知先于权限
            !disclosed -> NEED_DISCLOSURE
            // 双门都开了才过关
            mic == IntercomMicStatus.GRANTED -> GO
            // 已告知而权限未决：只补权限请求
            else -> NEED_PERMISSION
        }
    }
}
