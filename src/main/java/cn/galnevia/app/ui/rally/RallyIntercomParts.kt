/*
 * Builds the intercom pieces of the rally page: the card's header and pill buttons, the controls
 * shown before and during a session, the tap and permission flow that starts a session or an echo
 * test, the gate dialog, and the panel that lists the people in the channel. Control starts in
 * tap, which runs the precheck and then either writes an IntercomGateRequest into the caller's
 * gate state or asks the system for permissions. Before the permission launcher fires, tap stores
 * a PendingPermissionAsk in shared state. The caller hands that record back to
 * intercomPermissionResult along with the answers. Both paths end in runIntercomAction, which maps
 * the action to the RallyIntercom call.
 */
package cn.galnevia.app.ui.rally

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.MicPermission
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.rally.intercom.IntercomAction
import cn.galnevia.app.rally.intercom.IntercomCopy
import cn.galnevia.app.rally.intercom.IntercomEchoState
import cn.galnevia.app.rally.intercom.IntercomMic
import cn.galnevia.app.rally.intercom.IntercomMicStatus
import cn.galnevia.app.rally.intercom.IntercomNotify
import cn.galnevia.app.rally.intercom.IntercomPermissionAsk
import cn.galnevia.app.rally.intercom.IntercomPrecheck
import cn.galnevia.app.rally.intercom.IntercomReportOutcome
import cn.galnevia.app.rally.intercom.IntercomRow
import cn.galnevia.app.rally.intercom.PrefsIntercomDisclosureStore
import cn.galnevia.app.rally.intercom.RallyIntercom
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.theme.AppColors

/** 对讲卡的标题行:图标(或转圈)、标题、一行说明,右侧可放操作。 */
@Composable
internal fun IntercomHeader(
    icon: ImageVector?,
    tint: Color,
    title: String,
    sub: String,
    subColor: Color = AppColors.sub,
    loading: Boolean = false,
    largeFont: Boolean = false,
    trailing: @Composable () -> Unit = {},
) {
    // The title column takes weight 1f, so it fills the free width and pushes trailing content to
    // the right edge of the row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A spinner takes precedence over the icon. With no spinner and a null icon nothing leads
        // the row, and the title starts at the left edge.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = tint, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Column(Modifier.weight(1f)) {
            // largeFont raises both lines together: the title goes from 15 to 18 sp and the
            // subtitle from 13 to 15 sp.
            Text(title, color = AppColors.ink, fontSize = if (largeFont) 18.sp else 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = subColor, fontSize = if (largeFont) 15.sp else 13.sp)
        }
        trailing()
    }
}

/** 对讲卡上的小胶囊按钮(退出 / 重试 / 取消)。 */
@Composable
internal fun IntercomPill(label: String, onClick: () -> Unit, accent: Color, highlight: Boolean) {
    // highlight swaps fill and text colour: a highlighted pill is filled with the accent and has
    // white text, otherwise it is transparent with accent text. The border is always the accent
    // colour. Background and clickable come before the padding, so the padded area is both shaded
    // and tappable.
    Text(
        label,
        color = if (highlight) Color.White else accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(if (highlight) accent else Color.Transparent, RoundedCornerShape(16.dp))
            .border(1.dp, accent, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/** 未开启时的按钮:开启对讲、试音;试音进行中给出提示和「结束」。 */
@Composable
internal fun StartControls(
    echo: IntercomEchoState,
    echoAllowed: Boolean,
    largeFont: Boolean,
    onTap: (IntercomAction) -> Unit,
    onStopEcho: () -> Unit,
) {
    val size = if (largeFont) 16.sp else 14.sp
    // Running is matched by type and Fetching as a single object. While either is active the start
    // button is not shown, so neither a session nor a second test can be started from here.
    when (echo) {
        is IntercomEchoState.Running -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(IntercomCopy.ECHO_RUNNING, color = AppColors.brand, fontSize = size, modifier = Modifier.weight(1f))
            TextButton(onClick = onStopEcho) { Text(IntercomCopy.ECHO_STOP) }
        }
        IntercomEchoState.Fetching -> Text(IntercomCopy.ECHO_FETCHING, color = AppColors.sub, fontSize = size)
        else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            IntercomPill(IntercomCopy.START_BUTTON, { onTap(IntercomAction.START) }, AppColors.brand, highlight = true)
            // The echo pill appears only when echoAllowed is true. It sends the same ECHO action
            // through onTap as a fresh test would.
            if (echoAllowed) IntercomPill(IntercomCopy.ECHO_BUTTON, { onTap(IntercomAction.ECHO) }, AppColors.brand, highlight = false)
            // A failed echo leaves the start and echo pills in place and shows the failure text
            // beside them, so the user can retry from the same row.
            if (echo is IntercomEchoState.Failed) Text(echo.failure.message, color = AppColors.warnDeep, fontSize = 12.sp)
        }
    }
}

/** 对讲中:人数、谁在说话、闭麦 / 开麦、试音,点标题看频道里的人。 */
@Composable
internal fun LiveBlock(
    count: Int,
    micMuted: Boolean,
    anySpeaking: Boolean,
    speakingNames: List<String>,
    echoAllowed: Boolean,
    largeFont: Boolean,
    onOpenPanel: () -> Unit,
    onToggleMic: () -> Unit,
    onEcho: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole header, icon included, is the tap target that opens the peer panel.
        Column(Modifier.clickable(onClick = onOpenPanel)) {
            // The icon shows this device's mute state, while the tint turns to the brand colour
            // whenever anyone in the channel is speaking.
            IntercomHeader(
                if (micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                if (anySpeaking) AppColors.brand else AppColors.sub,
                IntercomCopy.liveTitle(count),
                IntercomCopy.liveNote(micMuted, speakingNames),
                largeFont = largeFont,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The label names the next action (unmute while muted), and the pill is filled while
            // muted, so the filled style marks a closed mic.
            IntercomPill(if (micMuted) IntercomCopy.MIC_UNMUTE else IntercomCopy.MIC_MUTE, onToggleMic, AppColors.brand, highlight = micMuted)
            if (echoAllowed) IntercomPill(IntercomCopy.ECHO_BUTTON, onEcho, AppColors.brand, highlight = false)
        }
    }
}

/**
 * 对讲入口的点按流程:先过告知层,再要麦克风(START 时顺带通知)权限,都过了才真正开启对讲或试音。
 * 告知层与「麦克风没有打开」都经 [gate] 交给界面。
 */
internal fun tap(
    ctx: Context,
    activity: Activity,
    gate: MutableState<IntercomGateRequest?>,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ic: RallyIntercom,
    rideId: String,
    pendingAsk: MutableState<PendingPermissionAsk?>,
    action: IntercomAction,
) {
    // The mic status is read once and used for both the precheck and the permission list, so the
    // two decisions see the same value.
    val mic = IntercomMic.status(ctx, activity)
    // The precheck combines the action, the signed-in account, the mic status and the stored
    // disclosure acknowledgements into one of four outcomes.
    when (IntercomPrecheck.next(action, ProfileStore.accountId, mic, PrefsIntercomDisclosureStore(ctx))) {
        // The action travels with the gate request, so the dialog can pick its text for START or
        // ECHO.
        IntercomPrecheck.DENIED -> gate.value = IntercomGateRequest(IntercomGateKind.DENIED, action)
        // When the disclosure has not been acknowledged, nothing is asked of the system yet. The
        // dialog's continue path is what resumes the flow.
        IntercomPrecheck.NEED_DISCLOSURE -> gate.value = IntercomGateRequest(IntercomGateKind.DISCLOSURE, action)
        // Both outcomes share this branch. Whether a system prompt appears depends only on the
        // list that IntercomPermissionAsk returns, and an empty list runs the action at once.
        IntercomPrecheck.NEED_PERMISSION, IntercomPrecheck.GO -> {
            val perms = IntercomPermissionAsk.permissions(action, mic, IntercomNotify.askable(ctx, activity))
            if (perms.isEmpty()) {
                runIntercomAction(ic, rideId, action)
                return
            }
            // The pending record must be stored before launch, because the result callback
            // receives only the permission-to-answer map. The rationale flag is captured before
            // the prompt, and a null reading is treated as false, so the answer can later be
            // compared with it. elapsedRealtime is monotonic, so the measured prompt time does not
            // change if the wall clock is changed.
            pendingAsk.value = PendingPermissionAsk(
                action = action,
                micAsked = Manifest.permission.RECORD_AUDIO in perms,
                micRationaleBefore = MicPermission.rationale(activity) ?: false,
                sentAtMs = SystemClock.elapsedRealtime(),
            )
            // The launcher takes an array, so the permission list is converted here. Every
            // permission in the list is asked in one system request.
            permLauncher.launch(perms.toTypedArray())
        }
    }
}

/** 系统权限框回来:记下回答,麦克风有了就接着做;被拒到要去设置时出「麦克风没有打开」。 */
internal fun intercomPermissionResult(
    ctx: Context,
    activity: Activity,
    ask: PendingPermissionAsk,
    granted: Map<String, Boolean>,
    gate: MutableState<IntercomGateRequest?>,
    ic: RallyIntercom,
    rideId: String,
) {
    // The notification answer is recorded only when the map contains that permission. Requests
    // that did not include it leave the notification state untouched.
    granted[Manifest.permission.POST_NOTIFICATIONS]?.let { IntercomNotify.noteResult(ctx, it) }
    // The mic answer is recorded only if the mic was part of the ask. The elapsed time is now
    // minus sentAtMs: sent at 10000 and answered at 10450 gives 450 ms.
    if (ask.micAsked) {
        MicPermission.noteAnswer(
            ctx, activity, granted[Manifest.permission.RECORD_AUDIO] == true,
            ask.micRationaleBefore, SystemClock.elapsedRealtime() - ask.sentAtMs,
        )
    }
    // The next step follows a fresh status read, not the map. GRANTED continues with the stored
    // action, and DENIED opens the "mic not on" gate. UNDETERMINED does nothing, so the user can
    // simply tap again.
    when (IntercomMic.status(ctx, activity)) {
        IntercomMicStatus.GRANTED -> runIntercomAction(ic, rideId, ask.action)
        IntercomMicStatus.DENIED -> gate.value = IntercomGateRequest(IntercomGateKind.DENIED, ask.action)
        IntercomMicStatus.UNDETERMINED -> Unit
    }
}

/**
 * This is an exhaustive when over the two actions. Adding an IntercomAction value makes this fail
 * to compile until it is mapped here.
 */
private fun runIntercomAction(ic: RallyIntercom, rideId: String, action: IntercomAction) = when (action) {
    IntercomAction.START -> ic.start(rideId)
    IntercomAction.ECHO -> ic.runEchoTest(rideId)
}

/** 告知层 / 麦克风被拒的全屏门:告知点「开启」记下确认后接着走 [onContinue];被拒点「去设置」。 */
@Composable
internal fun IntercomGateDialog(request: IntercomGateRequest, ctx: Context, onDismiss: () -> Unit, onContinue: () -> Unit) {
    // The title, body and both button labels all come from one lookup on kind and action.
    val text = IntercomGateText.of(request.kind, request.action)
    // The confirm button dismisses first and then acts. DISCLOSURE records the acknowledgement and
    // continues. DENIED tries to open the app's system settings page.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text.title) },
        text = { Text(text.body) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                when (request.kind) {
                    IntercomGateKind.DISCLOSURE -> {
                        // The acknowledgement is stored per account and action before onContinue
                        // runs, so it is already saved when the flow resumes.
                        PrefsIntercomDisclosureStore(ctx).acknowledge(ProfileStore.accountId, request.action)
                        onContinue()
                    }
                    // runCatching drops any failure to start the settings screen, and the dialog
                    // is already closed by then. NEW_TASK allows the start from a non-Activity
                    // context, and the "package" URI targets this app's details page.
                    IntercomGateKind.DENIED -> runCatching {
                        ctx.startActivity(
                            android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", ctx.packageName, null))
                                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }) { Text(text.primary) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text.secondary) } },
    )
}

/** 频道里的人:逐行显示说话 / 闭麦状态,队友可静音或举报;举报结果以一行字回报。 */
@Composable
internal fun IntercomPeerPanel(rows: List<IntercomRow>, ic: RallyIntercom, rideId: String, onDismiss: () -> Unit) {
    // Both values are remembered only while the panel is in composition. After the panel closes
    // and reopens, the last report result is gone.
    var outcome by remember { mutableStateOf<String?>(null) }
    var reportFor by remember { mutableStateOf<IntercomRow?>(null) }
    // The reason dialog is composed on top of the panel while reportFor is set. Choosing a reason
    // clears reportFor before the report call, so the dialog closes without waiting for the
    // network.
    reportFor?.let { row ->
        ReportReasonDialog(IntercomCopy.REPORT_DIALOG_TITLE, onDismiss = { reportFor = null }, onReason = { reason ->
            reportFor = null
            ic.reportPeer(rideId, row.name, row.account, reason, ProfileStore.nickname) {
                // The callback maps each of the three report outcomes to a text line that is shown
                // at the bottom of the panel.
                outcome = when (it) {
                    IntercomReportOutcome.SENT -> IntercomCopy.REPORT_SENT
                    IntercomReportOutcome.NEED_LOGIN -> IntercomCopy.REPORT_NEED_LOGIN
                    IntercomReportOutcome.FAILED -> IntercomCopy.REPORT_FAILED
                }
            }
        })
    }
    // The dismiss button does more than close the panel: it leaves the channel with the User
    // reason and then closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(IntercomCopy.PANEL_TITLE) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty note appears when every row is this device's own row, or when there
                // are no rows. Any own row is still listed below the note.
                if (rows.none { !it.isMe }) Text(IntercomCopy.PANEL_EMPTY_PEERS, color = AppColors.sub, fontSize = 13.sp)
                for (row in rows) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The own row gets the "me" tag appended to its name in parentheses.
                            Text(if (row.isMe) "${row.name}(${IntercomCopy.ROW_ME})" else row.name, color = AppColors.ink, fontSize = 14.sp)
                            Text(
                                when {
                                    // Order matters: speaking wins over muted, so a muted peer who
                                    // is speaking shows as speaking. A muted own row gets its own
                                    // wording, different from a muted peer.
                                    row.speaking -> IntercomCopy.ROW_SPEAKING
                                    row.isMe && row.muted -> IntercomCopy.ROW_SELF_MUTED
                                    row.muted -> IntercomCopy.ROW_PEER_MUTED
                                    else -> IntercomCopy.ROW_IN_CHANNEL
                                },
                                color = AppColors.sub, fontSize = 12.sp,
                            )
                        }
                        // The account is copied to a local value so the null check smart-casts it
                        // for use inside the click lambda.
                        val account = row.account
                        // Mute and report buttons appear only for rows that allow action and carry
                        // an account. Rows without an account show status only.
                        if (row.canAct && account != null) {
                            // The tap sends the opposite of the row's current mute flag. The label
                            // flips only when new rows arrive with the changed flag.
                            TextButton(onClick = { ic.setPeerMuted(account, !row.muted) }) {
                                Text(if (row.muted) IntercomCopy.MENU_UNMUTE else IntercomCopy.MENU_MUTE)
                            }
                            TextButton(onClick = { reportFor = row }) { Text(IntercomCopy.MENU_REPORT, color = AppColors.danger) }
                        }
                    }
                }
                // The last report result stays under the list until the panel leaves composition
                // or another report replaces it.
                outcome?.let { Text(it, color = AppColors.brand, fontSize = 13.sp) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(IntercomCopy.PANEL_DONE) } },
        dismissButton = {
            TextButton(onClick = { ic.leave(cn.galnevia.app.rally.intercom.IntercomLeaveReason.User); onDismiss() }) {
                Text(IntercomCopy.PANEL_EXIT, color = AppColors.danger)
            }
        },
    )
}
