/*
 * Picks the single card the intercom screen draws from the session state plus three gates: server
 * switch, login and team open. Connecting, Live and Reconnecting show regardless of the gates.
 * Disconnected shows only while all gates pass. Idle states go through the gates and then the
 * unlock and membership checks. It is stateless, so the screen can call it on every recomposition.
 */
package cn.galnevia.app.rally.intercom

/**
 * 平台对讲 — Start 门禁的纯函数心脏.
 *
 * 所有判定收在本文件, Screen 调 [mode] 取出要画哪张卡/哪种按钮([IntercomCardMode]).
 */
object IntercomGate {

    /** 锁态卡兜底文案. */
    const val LOCKED_FALLBACK = "发起人是会员时,全队可用对讲"

    /** 发起人确认为会员时为 true. */
    fun dropsLockedMemory(initiatorIsMember: Boolean?): Boolean = initiatorIsMember == true

    /** 出口: Screen 填原料, 渲染端只看这一条. */
    fun mode(
        serverOn: Boolean,
        loggedIn: Boolean,
        teamOpen: Boolean,
        initiatorIsMember: Boolean?,
        voiceUnlocked: Boolean?,
        session: IntercomState?,
        count: Int,
        micMuted: Boolean,
        lockedMessage: String?,
    ): IntercomCardMode {
        // Session state is checked before the gates, so an ongoing call keeps its card even if
        // login or the server switch turns off mid-call.
        return when (session) {
            IntercomState.Connecting -> IntercomCardMode.Connecting
            // 连麦中: 人数 + 麦克风静音状态.
            IntercomState.Live -> IntercomCardMode.Live(count, micMuted)
            // 重连中.
            IntercomState.Reconnecting -> IntercomCardMode.Reconnecting(count)
            // 断开: 三道门禁仍通过才显示断开卡, 否则隐藏.
            is IntercomState.Disconnected -> {
                // A failed gate hides the disconnected card instead of offering a retry that could
                // not start.
                val preOk = serverOn && loggedIn && teamOpen
                if (preOk) IntercomCardMode.Disconnected(session.message, session.everConnected)
                else IntercomCardMode.Hidden
            }
            is IntercomState.Unavailable, IntercomState.Ready, null -> {
                // 未连: 三道门禁 → Start / 锁定 / 隐藏.
                if (!serverOn || !loggedIn || !teamOpen) return IntercomCardMode.Hidden
                // Branch order is the rule. voiceUnlocked == true wins over any lock. A server
                // lockedMessage beats the fallback text. A null initiatorIsMember falls through to
                // Start. Example: voiceUnlocked=null, lockedMessage=null, initiatorIsMember=false
                // gives LockedNeedMember(LOCKED_FALLBACK).
                when {
                    voiceUnlocked == true -> IntercomCardMode.Start
                    lockedMessage != null -> IntercomCardMode.LockedNeedMember(lockedMessage)
                    initiatorIsMember == false -> IntercomCardMode.LockedNeedMember(LOCKED_FALLBACK)
                    else -> IntercomCardMode.Start
                }
            }
        }
    }
}
