/*
 * Compose UI for cloud sync: a status label for the Me screen's sync row, a settings pane with
 * separate ride-record and garage switches, their consent and close dialogs, a timed notice popup
 * and a harness that renders fixed states. Live values from CloudSync and ProfileStore, or an
 * injected CloudSyncView, decide which switches are checked and locked and which status sentence
 * appears. Each switch action sets screen-local dialog, busy and error state, launches a coroutine
 * that calls CloudSync, and then clears busy. Because busy holds only one action, a pending action
 * locks both switches until it finishes.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import cn.galnevia.app.data.CloudSync
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Status text for the cloud sync row on the Me screen. */
@Composable
fun CloudSyncRowStatus() {
    // Both flags count as on only while logged in, so a logged-out user gets the off wording even
    // if CloudSync still holds enabled flags; the failure flag is passed regardless of login.
    val loggedIn = ProfileStore.isLoggedIn()
    val (text, strong) = CloudSyncCopy.rowStatus(
        loggedIn && CloudSync.enabled, loggedIn && CloudSync.profileEnabled,
        CloudSync.status == CloudSync.Status.Failed,
    )
    // rowStatus returns the text plus a strong flag, and the flag alone picks the warning colour.
    Text(text, color = if (strong) AppColors.warnDeep else AppColors.sub, fontSize = 13.sp)
}

/**
 * 云端同步设置页:骑行记录与车库各有一个开关。
 */
@Composable
fun CloudSyncScreen(
    onBack: () -> Unit, onLogin: () -> Unit, view: CloudSyncView? = null,
    initialDialog: String? = null,
) {
    // With no injected view the screen reads live CloudSync and ProfileStore state on each
    // composition. An injected view freezes every value, and the refresh effect below then never
    // runs.
    val v = view ?: CloudSyncView(
        ProfileStore.isLoggedIn(), CloudSync.available, CloudSync.needsUpdate, CloudSync.enabled,
        CloudSync.profileEnabled, CloudSync.profileKnown, CloudSync.status, CloudSync.lastSyncMs,
    )
    // Coroutines from this scope are cancelled when the screen leaves composition, so a pending
    // action's busy reset can be skipped then.
    val scope = rememberCoroutineScope()
    // Dialogs, the in-flight action and its failure notice are local to this screen.
    var dialog by remember { mutableStateOf(initialDialog) } // null | "consent" | "close" | "close-profile"
    // A single slot for both switches, so either pending action locks both through the lock flags
    // below.
    var busy by remember { mutableStateOf<String?>(null) }   // "ride" | "profile" while an async action runs
    var actionError by remember { mutableStateOf<String?>(null) } // in-pane failure notice for enable/close
    // Keyed on the boolean, the refresh runs on first composition and again each time it flips to
    // true, such as right after login.
    LaunchedEffect(view == null && ProfileStore.isLoggedIn()) {
        if (view == null && ProfileStore.isLoggedIn()) CloudSync.refreshStatus()
    }
    // A switch that is already on stays usable while the service is unavailable, so it can still
    // be turned off. An unknown profile state always locks the switch. Availability is compared
    // with == false, so a null value locks nothing, and a logged-out user is never locked, so the
    // tap reaches onLogin.
    val profileLocked = v.loggedIn && (busy != null || !v.profileKnown ||
        (!v.profileEnabled && v.available == false))
    // Only turning ride sync on is blocked by an unavailable service or an outdated app. Unlike
    // the profile switch, profileKnown has no effect here.
    val rideLocked = v.loggedIn && (busy != null || (!v.enabled && (v.available == false || v.needsUpdate)))
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("云端同步", onBack)
        Column(
            wtMaxContentWidth(Modifier.verticalScroll(rememberScrollState()), 640.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            WtCard {
                Column(modifier = Modifier.padding(14.dp)) {
                    Section(
                        label = "行程记录",
                        explanation = CloudSyncCopy.RIDE_EXPLANATION,
                    ) {
                        // Ride sync never toggles directly: switching on opens the consent dialog
                        // and switching off opens the close dialog.
                        SyncSwitchRow(
                            label = "行程记录与路线同步",
                            checked = v.loggedIn && v.enabled,
                            disabled = rideLocked,
                            busy = busy == "ride",
                            onCheckedChange = { want ->
                                if (!v.loggedIn) {
                                    onLogin()
                                } else if (want) {
                                    dialog = "consent"
                                } else {
                                    dialog = "close"
                                }
                            },
                        )
                    }
                    Section(
                        label = "车库",
                        explanation = CloudSyncCopy.PROFILE_EXPLANATION,
                    ) {
                        // Turning the garage on skips consent and calls CloudSync at once, while
                        // turning it off still asks about the cloud copy.
                        SyncSwitchRow(
                            label = "车库与爱车照片云端同步",
                            checked = v.loggedIn && v.profileEnabled,
                            disabled = profileLocked,
                            busy = busy == "profile",
                            onCheckedChange = { want ->
                                if (!v.loggedIn) {
                                    onLogin()
                                } else if (want) {
                                    // The old error is cleared and busy is set before the launch,
                                    // so the spinner replaces the switch on the next frame.
                                    actionError = null
                                    busy = "profile"
                                    scope.launch {
                                        // setProfile reports success as a Boolean. On false only
                                        // the notice is set, and busy is reset on both paths.
                                        if (!CloudSync.setProfile(true, deleteCloud = false)) {
                                            actionError = "未能开启车库与爱车照片同步,请稍后重试。"
                                        }
                                        busy = null
                                    }
                                } else {
                                    dialog = "close-profile"
                                }
                            },
                        )
                    }
                    // A null result hides the spacer as well as the text.
                    statusLine(v, actionError)?.let { (text, color) ->
                        Spacer(Modifier.height(8.dp))
                        Text(text, color = color, fontSize = 13.sp)
                    }
                }
            }
        }
    }
    if (dialog == "consent") {
        // Agreeing closes the dialog and marks ride busy before the launch. consentRideSync gets
        // callbacks that let it report into this pane's notice, and busy clears once it returns.
        CloudSyncConsentDialog(
            copy = CloudSyncConsentCopy.SETTINGS,
            onAgree = {
                dialog = null; busy = "ride"
                scope.launch { consentRideSync(
                    setError = { actionError = it },
                    clearError = { actionError = null },
                ); busy = null }
            },
            onDismiss = { dialog = null },
        )
    }
    // Closing either sync asks whether the cloud copy should be deleted as well.
    if (dialog == "close" || dialog == "close-profile") {
        // The dialog value alone chooses both the title and which CloudSync call the close choices
        // make.
        val profile = dialog == "close-profile"
        fun close(deleteCloud: Boolean) {
            // The busy slot matches the switch being closed, so only that row shows a spinner.
            dialog = null; busy = if (profile) "profile" else "ride"
            actionError = null
            scope.launch {
                // The two close choices differ only in the deleteCloud flag passed here.
                val closed = if (profile) CloudSync.setProfile(false, deleteCloud)
                    else CloudSync.disable(deleteCloud)
                if (!closed) actionError = "未能关闭云端同步,请稍后重试。"
                busy = null
            }
        }
        // confirmButton is empty because the three choices sit in the text slot. Dismissing
        // outside the dialog acts like cancel and calls nothing.
        AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {},
            title = { Text(if (profile) "关闭车库与爱车照片同步" else "关闭骑行记录与路线同步") },
            text = {
                // Choices stacked top-to-bottom: delete all, keep cloud, then cancel.
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                    // The full-width modifier keeps this sentence left-aligned while the buttons
                    // below align to the end.
                    Text("两种方式都不会删除这台手机上的数据。",
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
                    TextButton(onClick = { close(true) }) { Text("删除所有数据并关闭") }
                    TextButton(onClick = { close(false) }) { Text("保留已上传数据并关闭") }
                    // Cancel only clears the dialog and leaves busy and the error untouched.
                    TextButton(onClick = { dialog = null }) { Text("取消") }
                }
            },
        )
    }
}

/** Toggle row whose Switch slot swaps for a spinner while this screen acts on [busy]. */
@Composable
private fun SyncSwitchRow(
    label: String,
    checked: Boolean,
    disabled: Boolean,
    busy: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The label's weight gives it all width the control leaves.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = AppColors.ink, fontSize = 15.sp)
        // While busy the Switch is not composed at all, so it cannot be toggled again until the
        // action ends.
        if (busy) {
            CircularProgressIndicator(
                Modifier.size(22.dp),
                strokeWidth = 2.dp,
                color = AppColors.brand,
            )
        } else {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = !disabled,
                colors = SwitchDefaults.colors(checkedTrackColor = AppColors.brand),
            )
        }
    }
}

/**
 * One status sentence for the settings pane; a failed action outranks the background sync status.
 */
private fun statusLine(v: CloudSyncView, actionError: String?): Pair<String, Color>? = when {
    // The first matching branch wins. A logged-in, available, current pane with an action error
    // shows that error even when sync status is Failed. With ride on, status Idle and lastSyncMs
    // 0, no branch before else matches, so the syncing text shows.
    !v.loggedIn -> null
    v.available == false -> "云端同步暂未开放" to AppColors.sub
    v.needsUpdate -> "请将野径更新至最新版本后再开启云端同步。" to AppColors.warnDeep
    actionError != null -> actionError to AppColors.warnDeep
    // With ride off and the garage off or unknown, nothing shows, even if the last status was
    // Failed.
    !v.enabled && (!v.profileKnown || !v.profileEnabled) -> null
    v.status == CloudSync.Status.Failed -> "同步失败,将自动重试" to AppColors.warnDeep
    // A lastSyncMs of 0 is treated as never synced and falls through to the syncing text.
    v.status != CloudSync.Status.Syncing && v.lastSyncMs != 0L -> CloudSyncCopy.lastSync(v.lastSyncMs) to AppColors.sub
    else -> "正在同步…" to AppColors.sub
}

/**
 * Shows [CloudSync.notice] in a popup at the top of the screen for 3.5 s, then consumes it.
 */
@Composable
fun CloudSyncNoticeHost() {
    // Nothing is composed while no notice is pending.
    val msg = CloudSync.notice
    if (msg == null) return
    // Keying on the message restarts the 3.5 s timer for each new notice and cancels the previous
    // one's wait.
    LaunchedEffect(msg) {
        delay(3500L)
        CloudSync.consumeNotice()
    }
    Popup(alignment = Alignment.TopCenter) {
        Surface(
            modifier = Modifier.statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp),
            shape = RoundedCornerShape(12.dp),
            color = AppColors.ink,
        ) {
            CloudSyncNoticeText(msg)
        }
    }
}

/**
 * Renders a fixed cloud sync state chosen by [kind].
 */
@Composable
fun CloudSyncHarness(kind: String) {
    // Captured once per composition. The offsets 60_000 and 3_600_000 place the last sync one
    // minute and one hour before it.
    val now = System.currentTimeMillis()
    when (kind) {
        "unknown" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, profileEnabled = false, profileKnown = false),
        )
        "needsupdate" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, needsUpdate = true),
        )
        "unavailable" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, available = false),
        )
        "alloff" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, profileEnabled = false),
        )
        "consent" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true),
            initialDialog = "consent",
        )
        "closeprofile" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, lastSyncMs = now - 60_000L),
            initialDialog = "close-profile",
        )
        "loggedout" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = false),
        )
        "syncing" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, enabled = true, status = CloudSync.Status.Syncing),
        )
        "failed" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(
                loggedIn = true, enabled = true, status = CloudSync.Status.Failed,
                lastSyncMs = now - 3_600_000L,
            ),
        )
        "on" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, enabled = true, lastSyncMs = now - 60_000L),
        )
        "off" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, lastSyncMs = now - 60_000L),
        )
        "close" -> CloudSyncScreen(
            {}, {},
            CloudSyncView(loggedIn = true, enabled = true, lastSyncMs = now - 60_000L),
            initialDialog = "close",
        )
        "rideconsent" -> {
            // Ledger consent dialog over a blank background.
            Box(Modifier.fillMaxSize().background(AppColors.bg))
            // The Box paints the background and the dialog opens above it with no-op callbacks.
            CloudSyncConsentDialog(CloudSyncConsentCopy.RIDE_LEDGER, {}, {})
        }
        // Stages CloudSync state once, then renders the Me screen harness on top of it.
        "me-off", "me-on", "me-failed" -> {
            // remember without keys runs stageFixture once while this branch stays composed, not
            // on every recomposition. The sync flag is true for me-on and me-failed, the status is
            // Failed only for me-failed, and the true result is kept only so the call is
            // remembered.
            remember {
                cn.galnevia.app.data.CloudSync.stageFixture(
                    kind != "me-off",
                    when (kind) {
                        "me-failed" -> cn.galnevia.app.data.CloudSync.Status.Failed
                        else -> cn.galnevia.app.data.CloudSync.Status.Idle
                    },
                    now,
                )
                true
            }
            // MeHarness then reads the staged CloudSync state.
            MeHarness("logged")
        }
        else -> Box(Modifier.fillMaxSize())
    }
}
