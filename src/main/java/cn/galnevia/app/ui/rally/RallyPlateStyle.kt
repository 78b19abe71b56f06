package cn.galnevia.app.ui.rally

import androidx.compose.ui.graphics.Color

/** 置牌样式：
 *  - label：显示文字。
 *  - fill/text：填充色 / 文字色。
 *  - edged：是否描边。 */
internal data class RallyPlateStyle(val label: String, val fill: Color, val text: Color, val edged: Boolean)
