/*
 * Turns an API failure into a PlanFailure and shows the matching dialog. classify maps a 402
 * status to a quota failure and reads its flags. It maps a 401 to a login failure unless a session
 * expiry is already pending. Anything else becomes Other, with text chosen from the server message
 * or the current connectivity. PlanFailureDialog draws dialogs only for the quota and login cases,
 * and it passes every routing decision to the caller's callbacks.
 */
package cn.galnevia.app.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.SessionExpiry

/**
 * 操作失败的原因：需要登录、额度用尽（附 upgrade / feedback 标记）或其他，均携带提示文案。
 */
sealed interface PlanFailure {
    /** 401 需要重新登录。 */
    data class NeedLogin(val message: String) : PlanFailure

    /** 其他失败(含离线)。 */
    data class Other(val message: String) : PlanFailure

    /**
     * 402 配额用完,按 upgrade / feedback 标记给出不同按钮。
     * feedback defaults to false, so callers giving only upgrade leave it unset.
     */
    data class QuotaExhausted(val message: String, val upgrade: Boolean, val feedback: Boolean = false) : PlanFailure
}

/** 配额超限且消息为空时的默认提示文案。 */
const val MEMBER_PLAN_OVER_CAP = "今天造路太频繁了,明天 0 点恢复;有特殊需要可以在「我的 › 设置 › 反馈」告诉我们。"

internal fun ApiFailure.classify(): PlanFailure? = when (status) {
    // The flags are compared with == true, so a missing or non-boolean entry counts as false.
    402 -> PlanFailure.QuotaExhausted(
        message = message,
        upgrade = flags["upgrade"] == true,
        feedback = flags["feedback"] == true,
    )
    // A 401 gives null when SessionExpiry.needsLogin is already true, so that case shows no dialog
    // here.
    401 -> if (SessionExpiry.needsLogin) null
        else PlanFailure.NeedLogin(message)
    else -> PlanFailure.Other(
        when {
            // Any other non-null status, such as 500, keeps the server's message; only a null
            // status reaches the connectivity check.
            status != null -> message
            // When there is no status, the text depends on whether NetworkState reports being
            // offline at this moment.
            !NetworkState.onlineNow() -> "没有网络连接。搜索和算路需要联网。"
            else -> "这次没规划出来,请检查网络后重试"
        },
    )
}

/**
 * 展示 PlanFailure 对应的弹窗。
 * nav / feedback 路由由调用方决定——弹窗只给出按钮、触发动作。
 */
@Composable
fun PlanFailureDialog(
    failure: PlanFailure?,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit,
    onLogin: () -> Unit,
    onFeedback: () -> Unit = {},
) {
    // Other and null both fall to the empty branch, so only quota and login failures ever open a
    // dialog.
    when (failure) {
        is PlanFailure.QuotaExhausted -> {
            // The feedback flag wins over upgrade: when both are set, only the feedback dialog
            // appears.
            if (failure.feedback) {
                // A blank message falls back to MEMBER_PLAN_OVER_CAP only in this dialog; the
                // other quota dialog shows the message as given.
                AlertDialog(
                    onDismissRequest = onDismiss,
                    text = { Text(failure.message.ifBlank { MEMBER_PLAN_OVER_CAP }) },
                    confirmButton = { TextButton(onClick = onFeedback) { Text("去反馈") } },
                    dismissButton = { TextButton(onClick = onDismiss) { Text("关") } },
                )
            } else {
                // Without upgrade, the single confirm button just dismisses the dialog, and no
                // dismiss button is shown.
                AlertDialog(
                    onDismissRequest = onDismiss,
                    title = { Text("配额用完了") },
                    text = { Text(failure.message) },
                    confirmButton = {
                        if (failure.upgrade) TextButton(onClick = onUpgrade) { Text("去升级") }
                        else TextButton(onClick = onDismiss) { Text("知道了") }
                    },
                    dismissButton = if (failure.upgrade) {
                        { TextButton(onClick = onDismiss) { Text("先不") } }
                    } else null,
                )
            }
        }
        is PlanFailure.NeedLogin -> {
            // The confirm button calls only onLogin, not onDismiss, so closing the dialog after
            // login is left to the caller.
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("需要登录") },
                text = { Text(failure.message) },
                confirmButton = { TextButton(onClick = onLogin) { Text("去登录") } },
                dismissButton = { TextButton(onClick = onDismiss) { Text("稍后") } },
            )
        }
        else -> { /* 其他情况不弹窗 */ }
    }
}
