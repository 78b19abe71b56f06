package cn.galnevia.app.rally.intercom

/**
 * 卡片显示模式。
 */
sealed class IntercomCardMode {

    /** 锁定：需要成员身份 */
    data class LockedNeedMember(val text: String) : IntercomCardMode()

    /** "开始对讲" */
    data object Start : IntercomCardMode()

    /** 当前断开，附带提示信息及是否曾连上过 */
    data class Disconnected(val message: String, val everConnected: Boolean) : IntercomCardMode()

    /** 连接中 */
    data object Connecting : IntercomCardMode()

    /** 重连中 */
    data class Reconnecting(val count: Int) : IntercomCardMode()

    /** 实时同频中 */
    data class Live(val count: Int, val micMuted: Boolean) : IntercomCardMode()

    /** 整卡不显示 */
    data object Hidden : IntercomCardMode()
}
