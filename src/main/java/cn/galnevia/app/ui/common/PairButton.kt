package cn.galnevia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 一组按钮的参数：文字、权重、堆叠时是否置顶、文字样式、水平内边距；content 提供自定义内容。
 */
class PairButton(
    val label: String,
    val weight: Float = 1f,
    val onTopWhenStacked: Boolean = false,
    val textStyle: TextStyle = PAIR_BUTTON_TEXT,
    val hPadding: Dp = 24.dp,
    val content: @Composable (Modifier) -> Unit,
)
