package cn.galnevia.app.ui.share

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.WildPrimaryButton

/** "分享"导出按钮 —— 主操作，带 Share 图标。 */
@Composable
internal fun ShareButton(onShare: () -> Unit, landscape: Boolean, modifier: Modifier = Modifier) =
    WildPrimaryButton("分享", onShare, modifier, icon = Icons.Filled.Share, height = if (landscape) 48.dp else 52.dp)
