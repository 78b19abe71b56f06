/*
 * Chooses the share path: WeChat if installed, otherwise direct system share or a system button,
 * depending on the flag.
 */
package cn.galnevia.app.ui.share

object ShareActionPlan {
    enum class Mode { WECHAT, SYSTEM_BUTTON, DIRECT_SYSTEM }
    fun mode(weChatInstalled: Boolean, directWhenNoWeChat: Boolean): Mode = when {
        weChatInstalled -> Mode.WECHAT
        directWhenNoWeChat -> Mode.DIRECT_SYSTEM
        else -> Mode.SYSTEM_BUTTON
    }
}
