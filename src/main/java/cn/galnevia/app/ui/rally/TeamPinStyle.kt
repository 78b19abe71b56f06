/*
 * Holds the dp sizes and flags that TeamPinRenderer reads to lay out a pin. The presets differ as
 * follows: map pins carry a label and an SOS breath level, while bar and column pins differ only
 * in the tail and give the current user a larger avatar and thicker outline.
 */
package cn.galnevia.app.ui.rally

/** pin 形态参数。 */
data class TeamPinStyle(
    val avatarDp: Float,         // 头像直径 dp
    val ringDp: Float,           // 状态环粗细 dp
    val label: String? = null,   // 常显姓名
    val tail: Boolean = false,   // 底部尖角
    val badgeDp: Float,          // 右上角徽标直径 dp
    val breath: Int = 0,         // SOS 扩散环档位 0/1
    val emphasizeMe: Boolean = false,  // "我"描边加粗
) {
    companion object {
        // 地图 36/3/16；bar/column 24/2/12，我 +4。
        fun map(label: String, breath: Int): TeamPinStyle =
            TeamPinStyle(avatarDp = 36f, ringDp = 3f, label = label, tail = false, badgeDp = 16f, breath = breath)

        fun bar(isMe: Boolean) = TeamPinStyle(
            avatarDp = if (isMe) 28f else 24f, ringDp = 2f, label = null, tail = true,
            badgeDp = 12f, emphasizeMe = isMe,
        )

        fun column(isMe: Boolean) = TeamPinStyle(
            avatarDp = if (isMe) 28f else 24f, ringDp = 2f, label = null, tail = false,
            badgeDp = 12f, emphasizeMe = isMe,
        )
    }
}
