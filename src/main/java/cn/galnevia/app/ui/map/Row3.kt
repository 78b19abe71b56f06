package cn.galnevia.app.ui.map

import androidx.compose.ui.graphics.Color

/** 单行：名称 + 前景/底色 + 可选数值（null 表示无）。 */
private class Row3(val name: String, val fg: Color, val bg: Color, val need: Double?)
