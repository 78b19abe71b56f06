/*
 * Models the intercom's voice-channel lifecycle as a closed set of states, with Unavailable
 * carrying a Reason. The derived flags group states: inChannel covers Connecting, Live and
 * Reconnecting, and echo tests are allowed in every other state. Disconnected stores
 * everConnected, so its debug name can tell a dropped link from a failed attempt.
 */
package cn.galnevia.app.rally.intercom

sealed class IntercomState {

    /** 可开启对讲。 */
    data object Ready : IntercomState()

    /** 对讲不可用，reason 为原因。 */
    data class Unavailable(val reason: Reason) : IntercomState()

    sealed class Reason {
        /** 服务端未开。 */
        data object ServerOff : Reason()

        /** 未登录。 */
        data object NeedLogin : Reason()

        /** 发起人非会员。 */
        data class Locked(val message: String?) : Reason()

        /** message 为不可用的原因文本。 */
        data class TeamOver(val message: String) : Reason()
    }

    /** 连接中。 */
    data object Connecting : IntercomState()

    /** 对讲中（在语音频道内）。 */
    data object Live : IntercomState() {
        /**
         * Live and Reconnecting always report true here, while Ready, Unavailable and Connecting
         * keep the default of false.
         */
        override val everConnected: Boolean get() = true
    }

    /** 重连中。 */
    data object Reconnecting : IntercomState() {
        override val everConnected: Boolean get() = true
    }

    /** 已断开或没连上，message 为原因。 */
    data class Disconnected(val message: String, override val everConnected: Boolean) : IntercomState()

    /** 断开/失败态。 */
    val isDisconnected: Boolean get() = this is Disconnected

    /** 在语音频道内的态：连接中 / 对讲中 / 重连中。 */
    val inChannel: Boolean get() = this is Connecting || this is Live || this is Reconnecting

    /** 不在语音频道内时才允许回声测试。 */
    val allowsEchoTest: Boolean get() = !inChannel

    /** 是否曾经连上过语音频道（缺省 false）。 */
    open val everConnected: Boolean get() = false

    /** 简短态名，用于调试。 */
    val debugName: String
        get() = when (this) {
            // Because this when has no else branch, any new state or Reason must get its own
            // branch here.
            Ready -> "可开启"
            Live -> "对讲中"
            Reconnecting -> "重连中"
            Connecting -> "连接中"
            is Disconnected -> if (everConnected) "已断开($message)" else "没连上($message)"
            is Unavailable -> when (reason) {
                // The Locked branch does not show its message, while TeamOver puts its message in
                // the name.
                Reason.ServerOff -> "不可用(服务端未开)"
                Reason.NeedLogin -> "不可用(未登录)"
                is Reason.Locked -> "不可用(发起人非会员)"
                is Reason.TeamOver -> "不可用(${reason.message})"
            }
        }
}
