package cn.galnevia.app.ui.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 罗盘两形态 (北=图标 / 指南针=needle) 的外框与字形参数。 */
object CompassGlyphSpec {
    val BOX: Dp = 24.dp          // 整个罗盘槽
    const val NORTH_FONT = 13f   // 「北」字号
    const val NORTH_INK_H = 11.1f // 「北」墨水高
    /**
     * NORTH_INK_CX of 12 is exactly half of the 24 dp BOX.
     */
    const val NORTH_INK_CX = 12f  // 北 墨水几何水平中心
    const val NORTH_INK_CY = 16.4f // 北 墨水几何垂直中心
    const val CROSSFADE_MS = 180 // 两形态淡入淡出时长
}
