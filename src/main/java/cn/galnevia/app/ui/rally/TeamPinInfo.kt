package cn.galnevia.app.ui.rally

/** 一钉的卡片内容（点钉弹窗）。 */
data class TeamPinInfo(
    val userId: String,
    val name: String,
    val initial: String,
    val status: TeamStatus,
    val isMe: Boolean,
    val arrived: Boolean,         // 已到达
    val sentence: String          // 状态一句
) {
    /** "name · sentence" */
    val explain: String get() = "$name · $sentence"
    /** a11y: "name,sentence" */
    val a11y: String get() = "$name,$sentence"
}
