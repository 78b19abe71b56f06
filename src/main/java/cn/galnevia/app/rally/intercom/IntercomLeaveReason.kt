package cn.galnevia.app.rally.intercom

/**
 * 平台对讲 — 退出原因. 离开只有这几种, 各自走不同 UI.
 *
 * 每个原因离开后的状态, 全在 [nextState] 这一处定.
 */
sealed class IntercomLeaveReason {

    /** 自己按离开. 回 Ready. */
    data object User : IntercomLeaveReason()

    /** 被移出 / 自己退出这支队. */
    data object Removed : IntercomLeaveReason()

    /** 集结结束. */
    data object Ended : IntercomLeaveReason()

    /** 退出登录. */
    data object LoggedOut : IntercomLeaveReason()

    /** 服务端关闭对讲. */
    data object ServiceOff : IntercomLeaveReason()

    /** 被封禁. */
    data object Banned : IntercomLeaveReason()

    /** 发起人非会员等锁定; message 可为空. */
    data class Locked(val message: String?) : IntercomLeaveReason()

    /** 连接 / 入房失败. */
    data class Failed(val message: String) : IntercomLeaveReason()

    /**
     * 这次离开之后的状态; [from] = 现在的状态(取 everConnected).
     * Locked 跳到 Unavailable(Locked(msg)); Failed 跳 Disconnected(msg, from.everConnected).
     */
    fun nextState(from: IntercomState): IntercomState = when (this) {
        /**
         * Only Failed reads from; every other reason gives the same state whatever the current one
         * is.
         */
        User -> IntercomState.Ready
        /**
         * Removed, Ended and Banned all map to TeamOver and differ only in the message text.
         */
        Removed -> IntercomState.Unavailable(IntercomState.Reason.TeamOver("你已不在这支队里"))
        Ended -> IntercomState.Unavailable(IntercomState.Reason.TeamOver("这次集结已结束"))
        LoggedOut -> IntercomState.Unavailable(IntercomState.Reason.NeedLogin)
        ServiceOff -> IntercomState.Unavailable(IntercomState.Reason.ServerOff)
        Banned -> IntercomState.Unavailable(IntercomState.Reason.TeamOver("账号已被暂停"))
        is Locked -> IntercomState.Unavailable(IntercomState.Reason.Locked(message))
        is Failed -> IntercomState.Disconnected(message, from.everConnected)
    }

    /**
     * 离开后是否保留 ride: 仅 Failed(连接失败)为 true.
     */
    val keepsRide: Boolean
        get() = this is Failed

    /** 人读名, 给诊断日志用. */
    val debugName: String
        get() = when (this) {
            // Failed embeds its message, so these names are not a closed set of strings.
            User -> "自己退出"
            Removed -> "离队/被移出"
            Ended -> "集结结束"
            LoggedOut -> "退出登录"
            ServiceOff -> "服务端关闭"
            Banned -> "账号被暂停"
            is Locked -> "发起人非会员"
            is Failed -> "失败:$message"
        }
}
