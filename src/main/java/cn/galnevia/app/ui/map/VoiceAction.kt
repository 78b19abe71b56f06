/*
 * Follow-up actions offered after a voice prompt, each with its display title.
 */
package cn.galnevia.app.ui.map

/**
 * 语音提示后可点的下一步动作。
 */
enum class VoiceAction(val title: String) {
    LOGIN("去登录"), SETTINGS("去设置"), TYPE_SEARCH("打字搜索")
}
