package cn.galnevia.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextLayoutResult

/** 持有最近一次文本布局结果，以 Compose 状态保存，写入时触发重组。 */
internal class FitTextHolder { var result: TextLayoutResult? by mutableStateOf(null) }
