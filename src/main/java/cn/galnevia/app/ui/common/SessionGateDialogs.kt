/*
 * Shows at most one session-related dialog at a time, chosen from shared state in SessionExpiry
 * and SessionGate. A login prompt comes first, then a takeover or rally-denied prompt, then an
 * account-suspended notice. The composable only reads that state while composing. It changes the
 * state only through the clear, confirm, cancel and dismiss calls, and those calls are what close
 * each dialog. The DisposableEffect tells SessionGate whether this UI is present.
 */
package cn.galnevia.app.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import cn.galnevia.app.data.LoginPromptMode
import cn.galnevia.app.data.SessionEndReason
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.data.loginPromptMode
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.TrackRecorder

/**
 * 会话相关的全局弹窗：登录失效 / 被挤下线（[openLogin] 去登录）、另一台设备在线时是否接管、
 * 约伴中不能接管、账号被暂停（[openStatus] 去账号状态申诉）。
 */
@Composable
fun SessionGateDialogs(openLogin: () -> Unit, openStatus: () -> Unit) {
    // While these dialogs are composed, SessionGate may ask the user instead of declining at once.
    DisposableEffect(Unit) {
        SessionGate.uiAttached = true
        onDispose { SessionGate.uiAttached = false }
    }

    val reason = SessionExpiry.endReason
    // The five inputs are whether a login is needed, whether the user asked for one, whether a
    // track is recording, whether login pages are already open and whether an end reason exists.
    // loginPromptMode reduces them to one mode.
    val mode = loginPromptMode(
        SessionExpiry.needsLogin, SessionExpiry.userAskedLogin, TrackRecorder.isRecording,
        SessionExpiry.loginPagesOpen, reason != null,
    )
    // DROP clears the expiry state once, inside an effect rather than during composition, and
    // shows nothing.
    if (mode == LoginPromptMode.DROP) LaunchedEffect(Unit) { SessionExpiry.clear() }
    // FULL offers re-login plus a later button. INFO_ONLY shows the same text with a single
    // acknowledge button. Without a reason, the default title and RELOGIN_LINE text are used.
    if (mode == LoginPromptMode.FULL || mode == LoginPromptMode.INFO_ONLY) {
        AlertDialog(
            onDismissRequest = { SessionExpiry.clear() },
            title = { Text(reason?.title ?: "登录已失效", color = AppColors.ink, style = WtType.title) },
            text = { Text(reason?.detail ?: SessionEndReason.RELOGIN_LINE, color = AppColors.sub, style = WtType.sub) },
            confirmButton = {
                if (mode == LoginPromptMode.FULL) {
                    // The state is cleared before openLogin runs, so this dialog is already closed
                    // when the login flow starts.
                    TextButton(onClick = { SessionExpiry.clear(); openLogin() }) { Text("重新登录", color = AppColors.brand) }
                } else {
                    TextButton(onClick = { SessionExpiry.clear() }) { Text("知道了", color = AppColors.brand) }
                }
            },
            dismissButton = if (mode == LoginPromptMode.FULL) {
                { TextButton(onClick = { SessionExpiry.clear() }) { Text("稍后", color = AppColors.sub) } }
            } else null,
            containerColor = AppColors.card,
        )
        // Returning here keeps the takeover and suspension dialogs from stacking under the login
        // dialog. They can appear once the expiry state is cleared.
        return
    }

    // The takeover prompt gives the other device's idle time in whole minutes, so idleSec 150
    // reads as 150 / 60 = 2 minutes and anything under 60 reads as just now. Tapping outside
    // counts as cancel.
    when (val p = SessionGate.prompt) {
        is SessionGate.Prompt.Confirm -> AlertDialog(
            onDismissRequest = { SessionGate.cancelTakeover() },
            title = { Text("账号正在另一台设备上使用", color = AppColors.ink, style = WtType.title) },
            text = {
                val idle = if (p.idleSec < 60) "刚刚还在使用" else "${p.idleSec / 60} 分钟前还在使用"
                Text("「${p.deviceName}」$idle。在这台手机继续,那台设备会下线。", color = AppColors.sub, style = WtType.sub)
            },
            confirmButton = {
                TextButton(onClick = { SessionGate.confirmTakeover() }) { Text("在这台继续", color = AppColors.brand) }
            },
            dismissButton = { TextButton(onClick = { SessionGate.cancelTakeover() }) { Text("取消", color = AppColors.sub) } },
            containerColor = AppColors.card,
        )
        SessionGate.Prompt.DeniedRally -> AlertDialog(
            onDismissRequest = { SessionGate.dismissNotice() },
            title = { Text("暂时不能在这台设备使用", color = AppColors.ink, style = WtType.title) },
            text = { Text("你的账号正在另一台设备上约伴骑行,结束后再来。", color = AppColors.sub, style = WtType.sub) },
            confirmButton = { TextButton(onClick = { SessionGate.dismissNotice() }) { Text("知道了", color = AppColors.brand) } },
            containerColor = AppColors.card,
        )
        // The suspension notice shows only when no takeover prompt is pending. Its appeal button
        // clears the flag before opening the account status screen.
        null -> if (SessionGate.announce) {
            AlertDialog(
                onDismissRequest = { SessionGate.clearAnnounce() },
                title = { Text(AccountBanCopy.TITLE, color = AppColors.ink, style = WtType.title) },
                text = { Text(AccountBanCopy.BODY, color = AppColors.sub, style = WtType.sub) },
                confirmButton = {
                    TextButton(onClick = { SessionGate.clearAnnounce(); openStatus() }) { Text(AccountBanCopy.APPEAL, color = AppColors.brand) }
                },
                dismissButton = {
                    TextButton(onClick = { SessionGate.clearAnnounce() }) { Text(AccountBanCopy.CLOSE, color = AppColors.sub) }
                },
                containerColor = AppColors.card,
            )
        }
    }
}
