package cn.galnevia.app.rally.intercom

/**
 * 对讲页/对讲扩展面板的一行成员。
 *
 * @param speaking 是否正在说话;静音的人不算在说话
 */
data class IntercomRow(
    val id: String,
    val uid: Long?,
    val account: String?,
    val name: String,
    val isMe: Boolean,
    val isInitiator: Boolean,
    val speaking: Boolean,
    val muted: Boolean,
    val avatarUrl: String? = null,
) {
    /** 能对这行做动作的:非自己、又*身份已知*(有 account)。 */
    val canAct get() = !isMe && account != null
}
