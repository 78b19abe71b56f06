/*
 * Shows the Compose UI for rally team decisions: a dialog confirming a team handoff, a card where
 * the recipient accepts or declines a transfer offer, and a card for a pending departure. Both
 * cards fill a shared DecisionCardShell with a title, note, countdown and buttons. decisionFirst
 * moves the note below the buttons. Callbacks only report the user's choice, and the caller
 * supplies busy state.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.WildDestructiveButton
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors

@Composable
fun RallyTransferConfirm(
    nickname: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside the dialog and pressing the second button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("转给队长") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("再想想") } },
        title = { Text("把这支队转给「$nickname」?") },
        text = { Text("确定邀请接管?") },
    )
}

/** 队伍转让邀请的决策卡:倒数到期或忙碌时不能接受或拒绝。 */
@Composable
fun RallyTransferDecisionCard(
    fromNickname: String,
    expiresAt: String?,
    busy: Boolean,
    decisionFirst: Boolean = false,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val consequence = "接受之后你就是发起人:开跑、结束集结、确认终点、移出成员都归你。" +
        "${fromNickname}会变成普通成员。"
    val left = rememberSecondsLeft(expiresAt)
    // A null count, meaning no deadline, is not expired; only a count at or below zero disables
    // the buttons.
    val expired = left != null && left <= 0
    DecisionCardShell(AppColors.brand, modifier) {
        DecisionTitle("${fromNickname}想把这支队转给你")
        if (!decisionFirst) {
            DecisionNote(consequence)
        }
        // The countdown appears only when an expiry is given, while busy still governs the
        // buttons.
        if (expiresAt != null) DecisionCountdown(DecisionKind.TRANSFER, left)
        DecisionButtons(
            "接受", "拒绝", "拒绝这份转让邀请",
            enabled = !busy && !expired,
            onPrimary = onAccept,
            onSecondary = onDecline,
        )
        if (decisionFirst) {
            DecisionNote(consequence)
        }
    }
}

/** 待定出发的决策卡:标题、说明、倒数,再给主按钮和附加操作按钮。 */
@Composable
fun RallyDepartChoiceCard(
    plan: RallyActionBarPlan,
    busy: Boolean,
    preparing: Boolean,
    decisionFirst: Boolean = false,
    onAction: (RallyActionKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    val left = rememberSecondsLeft(plan.deadline)
    DecisionCardShell(AppColors.warn, modifier) {
        DecisionTitle(plan.status)
        val note = plan.note
        if (!decisionFirst && note != null) DecisionNote(note, AppColors.ink)
        // Unlike the transfer card, this countdown is always drawn and also receives ownerPending.
        DecisionCountdown(DecisionKind.PENDING, left, plan.ownerPending)
        // If the plan has no primary action, only the extra buttons render.
        plan.primary?.let { action ->
            WildPrimaryButton(
                title = if (preparing) "正在准备导航…" else action.title,
                onClick = { onAction(action.kind) },
                enabled = !busy,
                icon = null,
                height = 58.dp,
                sub = if (preparing) "正在取你的位置,最长几秒" else action.sub,
            )
        }
        // Each extra action gets its own destructive button, which sends its kind through the same
        // onAction as the primary.
        for (action in plan.extras) {
            WildDestructiveButton(
                title = action.title,
                onClick = { onAction(action.kind) },
                enabled = !busy,
                height = 48.dp,
            )
        }
        if (decisionFirst && note != null) DecisionNote(note, AppColors.ink)
    }
}
