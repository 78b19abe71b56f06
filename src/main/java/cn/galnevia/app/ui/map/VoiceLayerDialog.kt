/*
 * Runs the full-screen voice-input layer for map search. Small helpers turn a notice kind into its
 * text and follow-up action, decide whether a phase accepts a hold-to-talk press, and switch
 * window blur. rememberVoiceController connects the platform to a VoiceController: haptics,
 * screen-reader announcements, mic permission, login state and lifecycle. VoiceLayerDialog reads
 * the controller's phase and flags to draw the dialog, and sends taps, back presses and hold
 * gestures to controller methods. Middle draws the content for each phase.
 */
package cn.galnevia.app.ui.map

import android.Manifest
import android.content.Context
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.VoiceCopy
import cn.galnevia.app.data.VoiceNoticeKind
import cn.galnevia.app.data.VoiceTarget
import cn.galnevia.app.data.VoiceUsageCopy
import cn.galnevia.app.ui.common.findActivity
import cn.galnevia.app.ui.theme.AppColors
import java.util.function.Consumer
import kotlinx.coroutines.launch

// ── 语音图层的状态辅助 ──

/** 各提示种类的固定文案。 */
internal fun fixedText(kind: VoiceNoticeKind): String = when (kind) {
    VoiceNoticeKind.LOGIN -> VoiceCopy.LOGIN_MAIN
    VoiceNoticeKind.DENIED -> VoiceCopy.DENIED_MAIN
    VoiceNoticeKind.CANNOT_RECORD -> VoiceCopy.CANNOT_RECORD
    VoiceNoticeKind.INTERRUPTED -> VoiceCopy.INTERRUPTED
    VoiceNoticeKind.OFFLINE -> VoiceCopy.OFFLINE
    VoiceNoticeKind.TIMEOUT -> VoiceCopy.TIMEOUT
    VoiceNoticeKind.EMPTY -> VoiceCopy.EMPTY
    // These three kinds share one message. Only SERVER differs, and only in that action gives it a
    // type-search follow-up.
    VoiceNoticeKind.SERVER, VoiceNoticeKind.SERVER_RETRYABLE, VoiceNoticeKind.GENERIC -> VoiceCopy.GENERIC
}

/** 提示态：种类 + 文字（缺省取 [fixedText]）。 */
internal fun notice(kind: VoiceNoticeKind, text: String = fixedText(kind)): VoicePhase = VoicePhase.Notice(kind, text)

/** 该阶段能否按住开录：待命、过短提示，以及不需要先做别的事的提示。 */
internal val VoicePhase.acceptsPress: Boolean
    get() = when (this) {
        // Consent, Listening, Recognizing and any other phase refuse a press. A Notice accepts one
        // only when it has no follow-up action. For example, OFFLINE can be retried by pressing
        // again, but LOGIN and DENIED cannot.
        VoicePhase.Ready, VoicePhase.TooShort -> true
        is VoicePhase.Notice -> action(kind) == null
        else -> false
    }

/** 提示后的下一步动作；null = 可以直接再按住说。 */
private fun action(kind: VoiceNoticeKind): VoiceAction? = when (kind) {
    // Only these three kinds need a step first. Every other kind returns null, which hides the
    // action button in Middle and lets acceptsPress return true.
    VoiceNoticeKind.LOGIN -> VoiceAction.LOGIN
    VoiceNoticeKind.DENIED -> VoiceAction.SETTINGS
    VoiceNoticeKind.SERVER -> VoiceAction.TYPE_SEARCH
    else -> null
}

/** 图层窗口背后的模糊（Android 12 起）；半径 0 或 [on] 为假即去掉。 */
internal fun setBlurBehind(w: Window, radiusPx: Int, on: Boolean) {
    // Window blur-behind exists only from API 31 (S). On older versions the call does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    if (on && radiusPx > 0) {
        w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        // The changed attributes are assigned back to the window so it applies the new radius.
        // Changing the copy alone would not take effect.
        w.attributes = w.attributes.apply { blurBehindRadius = radiusPx }
    } else {
        // Turning blur off only clears the flag. The last radius stays in the attributes until
        // blur is turned on again.
        w.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
    }
}

// ── 组合体 ──

/**
 * 记住一个语音控制器：接上触觉、读屏播报、麦克风授权与生命周期；[fixture] 非空时直接按它开层
 * （截图用），图层打开时回调 [onVoiceStart]。
 */
@Composable
fun rememberVoiceController(fixture: VoiceFixture?, onVoiceStart: () -> Unit): VoiceController {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The controller is created once per composition. Its third argument is true only when a
    // fixture is given.
    val c = remember { VoiceController(ctx, scope, fixture != null) }
    val haptic = LocalHapticFeedback.current
    val view = LocalView.current
    // These hooks are reassigned on every recomposition, so the controller always uses the current
    // activity, haptics, view and density.
    c.activity = ctx.findActivity()
    c.haptic = { haptic.performHapticFeedback(it) }
    c.announce = { view.announceForAccessibility(it) }
    // The slide distance is 80dp in pixels; at density 3 that is 240px.
    c.cancelPx = with(LocalDensity.current) { 80.dp.toPx() }
    // The permission launcher has to be registered during composition. The grant result goes to
    // onMicResult, and requestMic only launches it.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { c.onMicResult(it) }
    c.requestMic = { mic.launch(Manifest.permission.RECORD_AUDIO) }
    // A fixture whose phase is null opens nothing.
    if (fixture != null) LaunchedEffect(fixture) { fixture.phase?.let { c.debugOpen(fixture.target, it, talkback = fixture.talkback) } }
    val loggedIn = ProfileStore.isLoggedIn()
    // Keyed on the login flag, so the controller is told again only when the value read in
    // composition changes.
    LaunchedEffect(loggedIn) { if (loggedIn) c.onLoggedIn() else c.onLoggedOut() }
    val start by rememberUpdatedState(onVoiceStart)
    // Keyed on layerOpen, so start runs each time the layer opens. A close also restarts the
    // effect, but does nothing.
    LaunchedEffect(c.layerOpen) { if (c.layerOpen) start() }
    val owner = LocalLifecycleOwner.current
    // ON_PAUSE and ON_RESUME are forwarded to the controller. The effect restarts if the owner or
    // the controller changes, and cleanup runs through VoiceControllerDisposer.
    DisposableEffect(owner, c) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) c.appInactive()
            if (e == Lifecycle.Event.ON_RESUME) c.appActive()
        }
        owner.lifecycle.addObserver(obs)
        VoiceControllerDisposer(owner, obs, c)
    }
    return c
}

/** 麦克风点按：为目标槽位打开语音图层。 */
@Composable
fun rememberMicTap(voice: VoiceController): (VoiceTarget) -> Unit = remember(voice) { { t -> voice.open(t) } }

/** 「打字搜索」：等窗口拿到焦点后把焦点交给输入框并弹出键盘。 */
@Composable
fun rememberTypeSearch(focus: FocusRequester): () -> Unit {
    val view = LocalView.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // The lambda is remembered per FocusRequester. The focus wait runs in the composition scope.
    // The trailing Unit makes the callback return Unit instead of the Job.
    return remember(focus) { { scope.launch { awaitFocusThenRequest(view, keyboard, focus) }; Unit } }
}

/** 槽位行右侧的麦克风键。 */
@Composable
fun VoiceMicButton(target: VoiceTarget, onTap: () -> Unit, size: Dp = 44.dp) {
    // The button's description comes from the target slot, and the icon has a null description, so
    // the screen reader reads the button once.
    IconButton(onClick = onTap, modifier = Modifier.size(size).semantics { contentDescription = target.a11y }) {
        Icon(Icons.Filled.Mic, null, Modifier.size(20.dp), tint = AppColors.brand)
    }
}

/** 紧凑面板当前行：麦克风旁再给一个「取消」。 */
@Composable
internal fun MicOverlay(mic: @Composable () -> Unit, onCancel: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        mic()
        TextButton(onClick = onCancel, content = ComposableSingletonsMapSearch.cancelLabel)
    }
}

/** 语音图层：半透明遮罩 + 中间状态区 + 底部按住说话区；关层时 150ms 淡出。 */
@Composable
fun VoiceLayerDialog(c: VoiceController) {
    // Nothing is composed while the layer is closed. The fade-out depends on fadingOut, while
    // layerOpen is still true.
    if (!c.layerOpen) return
    val ctx = LocalContext.current
    // When TalkBack is detected or forced, the hold zone is not drawn and the middle area shows
    // tap buttons instead.
    val talkback = c.talkbackOn || c.talkbackForced
    Dialog(
        onDismissRequest = { c.onBack() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The dialog window is found through the view's parent. When it is missing, no blur or
        // nav-bar styling is applied.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        val blurPx = with(LocalDensity.current) { 24.dp.toPx() }
        LaunchedEffect(window) {
            val w = window ?: return@LaunchedEffect
            applyNavBarAppearance(w, navLight = false)
            // The snapshotFlow emits 1, then 0 once fadingOut turns true, so the blur collector
            // can follow the same fade as the content.
            snapshotFlow { if (c.fadingOut) 0f else 1f }.collect(VoiceLayerDialogBlurCollector(w, blurPx))
        }
        // The cross-window blur listener exists only from API 31. When the system turns
        // cross-window blur off, the flag is cleared, and when it is turned back on, the 24dp
        // radius is restored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && window != null) {
            DisposableEffect(window) {
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val l = Consumer<Boolean> { on -> setBlurBehind(window, if (on) blurPx.toInt() else 0, on) }
                wm.addCrossWindowBlurEnabledListener(l)
                CrossWindowBlurDisposable(wm, l)
            }
        }
        val focused = LocalWindowInfo.current.isWindowFocused
        // A one-slot array holds whether the window ever had focus, without causing recomposition.
        // It is set only after windowFocusLost runs, so the first focus gain still sees false.
        val hadFocus = remember { arrayOf(false) }
        LaunchedEffect(focused) {
            windowFocusLost(focused, hadFocus, c)
            if (focused) hadFocus[0] = true
        }
        val am = remember { ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager }
        DisposableEffect(am) {
            val l = AccessibilityManager.TouchExplorationStateChangeListener { on ->
                c.talkbackOn = on
                if (!on) c.onTalkbackOff()
            }
            // talkbackOn is seeded with the current state and then kept up to date by the
            // listener. If no manager is found, it stays false. Turning TalkBack off also calls
            // onTalkbackOff.
            c.talkbackOn = am?.isTouchExplorationEnabled == true
            am?.addTouchExplorationStateChangeListener(l)
            TalkBackDisposable(am, l)
        }
        // This uses the same 150ms as the blur fade, so the scrim and the blur disappear together.
        val alpha by animateFloatAsState(if (c.fadingOut) 0f else 1f, tween(150), label = "voiceLayer")
        // One-slot holders written by onGloballyPositioned and read by the hold gesture. Layout
        // changes reach the gesture code without restarting pointerInput.
        val coords = remember { arrayOfNulls<LayoutCoordinates>(1) }
        val pillRect = remember { arrayOf(Rect.Zero) }
        Box(Modifier.fillMaxSize().alpha(alpha).background(AppColors.VoiceScrim)) {
            IconButton(
                onClick = { c.close() },
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp),
            ) { Icon(Icons.Filled.Close, VoiceCopy.CLOSE_A11Y, tint = AppColors.onScrim) }
            Column(
                Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(c.target.title, color = AppColors.onScrim, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                VoiceLayerContentMiddle(c, talkback)
            }
            // Hold zone: press and hold to talk; sliding up onto the cancel pill drops the take.
            if (!talkback) {
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                        .onGloballyPositioned { coords[0] = it },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // li is null outside the Listening phase, and then the pill keeps its normal
                    // colour.
                    val li = c.phase as? VoicePhase.Listening
                    Text(
                        VoiceCopy.CANCEL_PILL,
                        Modifier.onGloballyPositioned { pillRect[0] = it.boundsInWindow() }
                            .background(if (li?.cancelZone == true) AppColors.danger else AppColors.onScrimSub,
                                RoundedCornerShape(50))
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                        color = AppColors.card, fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(24.dp))
                    Box(
                        Modifier.fillMaxWidth().height(120.dp).background(AppColors.onScrim.copy(alpha = 0.12f))
                            .pointerInput(c) { holdZoneEach(coords, c, pillRect) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            when {
                                // Recognizing is checked first. Outside Listening, the zone shows
                                // the hold prompt, and while listening it shows the send or cancel
                                // text.
                                c.phase == VoicePhase.Recognizing -> VoiceCopy.ZONE_RECOGNIZING
                                li == null -> VoiceCopy.ZONE_HOLD
                                li.cancelZone -> VoiceCopy.LISTENING_CANCEL_MAIN
                                else -> VoiceCopy.LISTENING_MAIN
                            },
                            color = AppColors.onScrim, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/** 图层中间：按阶段给出说明、音量条、倒计时或提示与下一步。 */
@Composable
internal fun Middle(c: VoiceController, talkback: Boolean) {
    val ctx = LocalContext.current
    // The when covers the phases handled here; any other phase leaves the middle area empty.
    when (val p = c.phase) {
        VoicePhase.Consent -> {
            Text(VoiceUsageCopy.LINE1, color = AppColors.onScrim, fontSize = 14.sp, textAlign = TextAlign.Center)
            Text(VoiceUsageCopy.LINE2, color = AppColors.onScrimSub, fontSize = 13.sp, textAlign = TextAlign.Center)
            Text(VoiceUsageCopy.FINE_PRINT, color = AppColors.onScrimSub, fontSize = 12.sp, textAlign = TextAlign.Center)
            Button(onClick = { c.consentAccept() }, colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand)) {
                Text(VoiceUsageCopy.ACCEPT)
            }
            // Choosing later closes the layer without accepting.
            TextButton(onClick = { c.close() }) { Text(VoiceUsageCopy.LATER, color = AppColors.onScrimSub) }
        }
        VoicePhase.Ready -> {
            Text(VoiceCopy.READY_SUB, color = AppColors.onScrimSub, fontSize = 14.sp)
            // With TalkBack on, a toggle button starts recording in place of the hold gesture.
            if (talkback) Button(onClick = { c.talkbackToggle() }) { Text(VoiceCopy.A11Y_TOGGLE_START) }
        }
        is VoicePhase.Listening -> {
            if (p.preparing) {
                Text(VoiceCopy.PREPARING, color = AppColors.onScrimSub, fontSize = 14.sp)
            } else {
                LevelBars(c.levelHistory)
                // Integer division rounds the remaining seconds down. For example, 12_300ms
                // elapsed gives 2_700/1000 = 2. The countdown appears only from 10 seconds of
                // recording on.
                val left = ((15_000 - p.elapsedMs) / 1000).toInt()
                if (p.elapsedMs >= 10_000) Text(VoiceCopy.countdown(left), color = AppColors.warn, fontSize = 13.sp)
            }
            // Under TalkBack, the same toggle sends the take, and a second button cancels it.
            if (talkback) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { c.talkbackToggle() }) { Text(VoiceCopy.A11Y_TOGGLE_SEND) }
                TextButton(onClick = { c.talkbackCancel() }) { Text(VoiceCopy.A11Y_CANCEL_RECORDING, color = AppColors.onScrim) }
            }
        }
        VoicePhase.Recognizing -> {
            Text(VoiceCopy.RECOGNIZING_MAIN, color = AppColors.onScrim, fontSize = 15.sp)
            TextButton(onClick = { c.cancelRecognition() }) { Text(VoiceCopy.RECOGNIZING_CANCEL, color = AppColors.onScrimSub) }
        }
        VoicePhase.TooShort -> {
            Text(VoiceCopy.TOO_SHORT_MAIN, color = AppColors.onScrim, fontSize = 15.sp)
            Text(VoiceCopy.TOO_SHORT_SUB, color = AppColors.onScrimSub, fontSize = 13.sp)
        }
        is VoicePhase.Notice -> {
            Text(p.text, color = AppColors.onScrim, fontSize = 15.sp, textAlign = TextAlign.Center)
            // DENIED adds a second line under the main notice text.
            if (p.kind == VoiceNoticeKind.DENIED) Text(VoiceCopy.DENIED_SUB, color = AppColors.onScrimSub, fontSize = 13.sp)
            // A button appears only for kinds that have a follow-up action, and tapping it hands
            // that action to the controller.
            action(p.kind)?.let { a ->
                Button(onClick = { c.perform(a) }, colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand)) {
                    Text(a.title)
                }
            }
        }
    }
}

/** 音量条：最新一格在左，共 11 格。 */
@Composable
private fun LevelBars(levels: List<Int>) {
    Row(Modifier.height(40.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each level is clamped to 0..10 and drawn as 6 + 3·level dp: level 0 gives 6dp and level
        // 10 gives 36dp, which fits inside the 40dp row. There is one bar per entry in the list.
        levels.forEach { lv ->
            Box(Modifier.width(4.dp).height((6 + lv.coerceIn(0, 10) * 3).dp)
                .background(AppColors.onScrim, RoundedCornerShape(2.dp)))
        }
    }
}
