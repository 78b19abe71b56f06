package cn.galnevia.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * 带「怎么算的」解读气泡的内容：右上角小图标（无障碍标签 [tipLabel]），点内容或图标弹出
 * 宽 [tipWidth] 的说明 [explain]；[show] 为真时进入即弹出一次。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExplainTip(
    explain: String,
    tipLabel: String,
    modifier: Modifier = Modifier,
    tipWidth: Dp = 240.dp,
    show: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val tip = rememberTooltipState(isPersistent = true)
    val scope = rememberCoroutineScope()
    LaunchedEffect(show) { if (show) 解读气泡显示(tip) }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip(Modifier.width(tipWidth), caretSize = TooltipDefaults.caretSize, containerColor = AppColors.ink) {
                Text(explain, Modifier.padding(4.dp), color = AppColors.card, style = WtType.caption)
            }
        },
        state = tip,
        modifier = modifier,
    ) {
        Box(Modifier.clickable(role = Role.Button, onClickLabel = tipLabel) { scope.launch { 解读气泡显示(tip) } }) {
            content()
            Icon(
                Icons.Outlined.Info, tipLabel,
                Modifier.align(Alignment.TopEnd).size(14.dp),
                tint = AppColors.sub,
            )
        }
    }
}
