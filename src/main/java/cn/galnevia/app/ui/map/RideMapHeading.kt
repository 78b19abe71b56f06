/*
 * Labels and dp and timing constants for the ride map's heading-up versus north-up toggle;
 * stateText names the current mode and toggleLabel the mode a tap switches to.
 */
package cn.galnevia.app.ui.map

import androidx.compose.ui.unit.dp

/** 骑行地图的车头朝上 / 北朝上切换：文案与尺寸常量。 */
object RideMapHeading {
    // 按钮 32dp、角标图标 22dp
    val BADGE = 32.dp
    val BADGE_GLYPH = 22.dp
    val GAP = 8.dp                // 间距
    const val FLASH_MS = 1600L    // 提示显示时长（毫秒）

    /** 字号缩放上限 1.3×。 */
    const val FONT_SCALE_MAX = 1.3f

    fun stateText(headingUp: Boolean): String = if (headingUp) "车头朝上" else "北朝上"
    fun toggleLabel(headingUp: Boolean): String = if (headingUp) "切换为北朝上" else "切换为车头朝上"
}
