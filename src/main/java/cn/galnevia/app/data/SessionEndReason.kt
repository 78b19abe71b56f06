/*
 * Maps a session-termination code and a server message to a display title and a body, falling back
 * to a fixed re-login hint when the body adds nothing.
 */
package cn.galnevia.app.data

/**
 * 登录会话终止原因：[title] 按错误码给标题，[detail] 给正文。
 */
data class SessionEndReason(
    val code: String,
    val message: String,
) {
    /** 错误码与通用动作提示。 */
    companion object {
        const val EVICTED = "evicted_device_limit"
        const val LOGOUT_ALL = "user_logout_all"
        /** 正文为空或与标题重复时使用的动作提示。 */
        const val RELOGIN_LINE = "请重新登录以继续使用。"
    }

    val title: String
        get() = when (code) {
            EVICTED -> "你的账号在另一台设备上登录了"
            LOGOUT_ALL -> "你在另一台设备上退出了全部设备"
            else -> "登录已失效"
        }

    val detail: String
        get() {
            // Example: a message of only blanks, or one containing the title text, produces
            // RELOGIN_LINE.
            val raw = message.trim()
            // 正文为空或重复标题时，统一给动作提示。
            return if (raw.isEmpty() || raw.contains(title)) RELOGIN_LINE
            else raw
        }
}
