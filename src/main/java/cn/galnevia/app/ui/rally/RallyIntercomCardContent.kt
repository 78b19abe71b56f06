/*
 * Renders the rally intercom card, picking one layout per IntercomCardMode and reading live
 * details such as speaking users and echo state from the intercom's uiState flow. User actions
 * that need the microphone go through the local tap function, which hands off to the shared tap
 * routine with the gate state, the permission launcher and pendingAsk. The permission launcher's
 * callback takes the stored ask and passes it with the grant map to intercomPermissionResult. A
 * gate dialog and a peer panel are drawn above the card when their state is set, and leaving
 * composition stops any echo test.
 */
package cn.galnevia.app.ui.rally

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cn.galnevia.app.rally.intercom.IntercomAction
import cn.galnevia.app.rally.intercom.IntercomLeaveReason
import cn.galnevia.app.rally.intercom.IntercomCardMode
import cn.galnevia.app.rally.intercom.IntercomCopy
import cn.galnevia.app.rally.intercom.IntercomRow
import cn.galnevia.app.rally.intercom.RallyIntercom
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun RallyIntercomCard(
    mode: IntercomCardMode,
    largeFont: Boolean,
    rows: List<IntercomRow>,
    ic: RallyIntercom,
    ctx: Context,
    activity: Activity,
    rideId: String,
) {
    // Collected state makes the card recompose whenever the intercom publishes a new uiState, so
    // echo flags and speaking users stay current.
    val ui by ic.uiState.collectAsState()
    // A non-null value shows the gate dialog; dismissing it sets the value back to null.
    val gate = remember { mutableStateOf<IntercomGateRequest?>(null) }
    // Uses remember, not rememberSaveable, so an ask in flight is lost if the activity is
    // recreated, and the launcher result is then dropped by the null check below.
    val pendingAsk = remember { mutableStateOf<PendingPermissionAsk?>(null) }
    var showPanel by remember { mutableStateOf(false) }

    // The launcher must be registered during composition, which is why it is created here rather
    // than inside tap.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val ask = pendingAsk.value
        // The ask is cleared before handling, so a later result is never matched to an earlier
        // request.
        pendingAsk.value = null
        if (ask != null) intercomPermissionResult(ctx, activity, ask, granted, gate, ic, rideId)
    }

    // Mic actions ask for the audio permission first; the action is kept until the result comes back.
    fun tap(action: IntercomAction) {
        // The disclosure gate comes first, then the permission dialog; the action is kept in
        // pendingAsk until the result comes back.
        tap(ctx, activity, gate, permLauncher, ic, rideId, pendingAsk, action)
    }
    // The panel closes only through its own callback, which resets showPanel.
    if (showPanel) IntercomPeerPanel(rows, ic, rideId) { showPanel = false }
    // Continue runs tap again with the same action that opened the gate.
    gate.value?.let { req ->
        IntercomGateDialog(req, ctx, onDismiss = { gate.value = null }, onContinue = { tap(req.action) })
    }

    // The Unit key runs the effect once per entry into composition; the returned object stops an
    // echo test on exit and uses peek, so no intercom is created there.
    DisposableEffect(Unit) { RallyIntercomCardDispose() }

    Surface {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            when (mode) {
                // Hidden still composes the empty Surface and padded Column; only their contents
                // are omitted.
                IntercomCardMode.Hidden -> {}
                is IntercomCardMode.LockedNeedMember -> IntercomHeader(
                    Icons.Filled.Lock,
                    AppColors.Sub,
                    "对讲",
                    mode.text,
                    largeFont = largeFont,
                )
                IntercomCardMode.Start -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    IntercomHeader(
                        Icons.Filled.GraphicEq,
                        AppColors.Brand,
                        "对讲",
                        "开启后直接说话,队友开着就能听见",
                        largeFont = largeFont,
                    )
                    // Echo start goes through the local tap, so it gets the same permission
                    // handling, while stopping the test calls the intercom directly.
                    StartControls(ui.echo, ui.echoAllowed, largeFont, ::tap, { ic.stopEchoTest() })
                }
                IntercomCardMode.Connecting -> IntercomHeader(
                    null,
                    AppColors.Brand,
                    "对讲",
                    "连接中…",
                    loading = true,
                    largeFont = largeFont,
                ) {
                    // Closing while connecting uses the same User leave reason as the reconnecting
                    // state's close button.
                    TextButton(onClick = { ic.leave(IntercomLeaveReason.User) }) { Text("关闭") }
                }
                is IntercomCardMode.Live -> LiveBlock(
                    mode.count,
                    mode.micMuted,
                    ui.speakingUids.isNotEmpty(),
                    rows.filter { it.speaking && !it.isMe }.map { it.name },
                    ui.echoAllowed,
                    largeFont,
                    { showPanel = true },
                    { ic.setMicMuted(!mode.micMuted) },
                    { tap(IntercomAction.ECHO) },
                )
                is IntercomCardMode.Reconnecting -> IntercomHeader(
                    null,
                    AppColors.Warn,
                    IntercomCopy.liveTitle(mode.count),
                    "信号不稳,重连中…",
                    loading = true,
                    largeFont = largeFont,
                ) {
                    TextButton(onClick = { ic.leave(IntercomLeaveReason.User) }) { Text("关闭") }
                }
                is IntercomCardMode.Disconnected -> IntercomHeader(
                    Icons.Filled.Warning,
                    AppColors.Warn,
                    IntercomCopy.disconnectedTitle(mode.everConnected),
                    mode.message,
                    AppColors.WarnDeep,
                    largeFont = largeFont,
                ) {
                    // Retry goes back through tap with START rather than calling the intercom
                    // directly, so the gate and permission checks run again.
                    TextButton(onClick = { tap(IntercomAction.START) }) { Text("重试") }
                }
            }
        }
    }
}
