package cn.galnevia.app.ui.share

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.WildSecondaryButton

/** "完成"收起按钮 —— 次级样式。 */
@Composable
internal fun DoneButton(onDone: () -> Unit, landscape: Boolean, modifier: Modifier = Modifier) =
    WildSecondaryButton("完成", onDone, modifier, height = if (landscape) 48.dp else 52.dp)
