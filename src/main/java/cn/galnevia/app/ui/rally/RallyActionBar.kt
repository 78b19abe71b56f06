/*
 * Renders the rally action area as one column built from a plan: a bold status line, an optional
 * countdown and note, an optional primary button with its sub-text, then the secondary links.
 * Every tap goes through onAction with the tapped button's kind. While busy is true the primary
 * button is disabled and the links are inactive. While locating is true the primary button's text
 * and sub-text are replaced with location messages.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors

const val AUTO_OPENED_SUB = "已按你的设置自动开启 · 可随时停止"

const val AUTO_OPEN_FOOTNOTE = "自动开启可在「我的 › 设置 › 隐私与权限」里关掉"

const val OPENING_TEXT = "正在开启…"

// 操作区:状态行、可选倒计时与说明、主操作按钮,以及副操作链接。
@Composable
fun RallyActionBar(
    plan: RallyActionBarPlan,
    busy: Boolean,
    locating: Boolean = false,
    /**
     * 操作条顶部的留白。
     */
    topPadding: Dp = 29.dp,
    /**
     * 操作条整体的横向内边距。
     */
    horizontalPadding: Dp = 16.dp,
    onAction: (RallyActionKind) -> Unit,
) {
    // Horizontal padding is applied first, so the top and bottom padding sit inside it; all
    // children are spaced 8.dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(
                top = topPadding,
                // 横向内边距为 0 时底部不留白,否则留 14.dp。
                bottom = if (horizontalPadding != 0.dp) 14.dp else 0.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            plan.status,
            color = AppColors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // 有截止时间时,在状态行下显示倒计时
        plan.deadline?.let {
            // The countdown is only shown when the plan has a deadline, and it always uses the
            // PENDING kind.
            DecisionCountdown(
                DecisionKind.PENDING,
                rememberSecondsLeft(it),
                plan.ownerPending,
            )
        }
        plan.note?.let {
            Text(it, color = AppColors.sub, fontSize = 12.sp, lineHeight = 17.sp)
        }

        // 主操作按钮
        plan.primary?.let { primary ->
            WildPrimaryButton(
                // 定位中时按钮文字改为准备导航
                text = if (locating) "正在准备导航…" else primary.title,
                enabled = !busy,
                icon = iconOf(primary.kind),
                onClick = { onAction(primary.kind) },
            )
            // 主按钮下方的说明文字,定位中时改为定位提示
            val locatingSub = if (locating) "正在取你的位置,最长几秒" else primary.sub
            // While locating, the hint is shown even if primary.sub is null; otherwise a null sub
            // shows no text.
            locatingSub?.let {
                Text(
                    it,
                    color = AppColors.sub,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // 副操作链接:跟车模式独占一整行;其余两个一行。
        val followModeButtons = plan.extras.filter { it.kind == RallyActionKind.FOLLOW_MODE }
        val regularLinks = plan.extras.filter { it.kind != RallyActionKind.FOLLOW_MODE }
        // Links are grouped in pairs in their original order, so three links give one row of two
        // and one row of one.
        regularLinks.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each link gets weight 1f, so a link alone in the last row fills the whole width.
                row.forEach { button ->
                    SecondaryLink(button, active = !busy, Modifier.weight(1f)) { onAction(button.kind) }
                }
            }
        }
        // Follow-mode links always come after the paired rows, wherever they appear in
        // plan.extras.
        followModeButtons.forEach { button ->
            SecondaryLink(button, active = !busy, Modifier.fillMaxWidth()) { onAction(button.kind) }
        }
    }
}
