/*
 * A pure mapping from session-expiry state to a LoginPromptMode, with cases checked top to bottom
 * so the first match wins.
 */
@file:JvmName("SessionExpiryKt")

package cn.galnevia.app.data

/** 根据登录状态决定登录提示模式(纯函数)。 */
fun loginPromptMode(
    needsLogin: Boolean,
    userAsked: Boolean,
    recording: Boolean,
    loginPagesOpen: Int,
    hasReason: Boolean,
): LoginPromptMode = when {
    // Example: needsLogin true, userAsked false, not recording, two login pages open and no reason
    // gives DROP.
    !needsLogin -> LoginPromptMode.NONE
    // 录制中且非用户主动:不提示。
    !userAsked && recording -> LoginPromptMode.NONE
    // 已有登录页打开:有原因时只显示信息,否则丢弃。
    !userAsked && loginPagesOpen > 0 ->
        if (hasReason) LoginPromptMode.INFO_ONLY else LoginPromptMode.DROP
    else -> LoginPromptMode.FULL
}
