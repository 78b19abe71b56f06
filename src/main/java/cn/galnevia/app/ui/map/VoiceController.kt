/*
 * Runs a voice-input overlay as a Compose-observable state machine. Opening passes gates in order
 * (login, daily quota, consent, mic permission, network) to choose the first phase. A press or a
 * TalkBack toggle starts a VoiceRecorder whose callbacks feed the level history and timer. Release
 * or auto-stop either shows the too-short state or sends the bytes to VoiceRecognizer. Recognized
 * text waits in pendingResult and reaches onText only after close() fades the layer out. A
 * generation counter, bumped on each capture, send and recognition cancel, makes stale recorder
 * callbacks and coroutine results drop themselves.
 */
package cn.galnevia.app.ui.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import cn.galnevia.app.data.MicAnswer
import cn.galnevia.app.data.MicPermission
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.VoiceCopy
import cn.galnevia.app.data.VoiceNoticeKind
import cn.galnevia.app.data.VoiceOutcome
import cn.galnevia.app.data.VoiceQuotaDay
import cn.galnevia.app.data.VoiceRecognizer
import cn.galnevia.app.data.VoiceRecorder
import cn.galnevia.app.data.VoiceTarget
import cn.galnevia.app.data.VoiceUsageCopy
import cn.galnevia.app.rally.intercom.IntercomProvider
import cn.galnevia.app.ui.rally.RallyVoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 录音图层：状态机 + 录音引擎生命周期 + 关闭时序。
class VoiceController(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val fixture: Boolean,
) {
    /**
     * True from open() or debugOpen() until the fade in close() ends or cancelAll() runs; most
     * entry points return early while it is false.
     */
    var layerOpen by mutableStateOf(false)
        private set
    /**
     * Set for the 150 ms fade in close(); while it is true the layer still counts as open, but
     * presses, permission results and re-gating are ignored.
     */
    var fadingOut by mutableStateOf(false)
        private set
    var phase: VoicePhase by mutableStateOf(VoicePhase.Ready)
        private set
    var target by mutableStateOf(VoiceTarget.END)
        private set
    var awaitingPermission by mutableStateOf(false)
        private set
    /**
     * Newest level first, always 11 entries; reset to zeros on open() and on each capture.
     */
    var levelHistory by mutableStateOf(List(11) { 0 })
        private set
    /**
     * In the shown code, only debugOpen() sets this.
     */
    var talkbackForced by mutableStateOf(false)
        private set

    // 调用方注入的回调
    var onText: (String, VoiceTarget) -> Unit = { _, _ -> }
    var onTypeSearch: (VoiceTarget) -> Unit = {}
    var onNeedLogin: () -> Unit = {}
    var requestMic: () -> Unit = {}
    var haptic: (HapticFeedbackType) -> Unit = {}
    var announce: (String) -> Unit = {}
    // 上滑取消阈值（像素，调用方填）
    var cancelPx: Float = 0f

    val listening: Boolean get() = phase is VoicePhase.Listening
    /**
     * Non-null only between a successful start in beginCapture() and dropRecorder(); the recorder
     * callbacks compare against it by identity.
     */
    private var recorder: VoiceRecorder? = null
    /**
     * Stamped when capture starts, not when the finger lands; released() measures the 500 ms
     * minimum from here.
     */
    private var pressedAt = 0L
    private var talkbackStartJob: Job? = null
    // 下一帧把准备态转为正式录音的任务
    private var engineJob: Job? = null
    // 版本号：作废过期的录音回调与异步结果
    private var generation = 0
    private var fadeJob: Job? = null
    private var tooShortJob: Job? = null
    private var sendJob: Job? = null   // 在途识别
    /**
     * Written by a successful recognition and consumed after the fade; open() and cancelAll()
     * clear it, so the result is then dropped.
     */
    private var pendingResult: Pair<String, VoiceTarget>? = null
    /**
     * Set by the TYPE_SEARCH action so that onTypeSearch runs after the fade, with the target
     * current at that moment.
     */
    private var pendingFocus = false

    fun open(t: VoiceTarget) {
        // A reopen during the fade is also ignored, because layerOpen stays true until the 150 ms
        // delay ends.
        if (layerOpen || fixture) return
        // A previous close may still be in its two-frame wait after clearing layerOpen; cancelling
        // it stops that stale onTypeSearch call.
        fadeJob?.cancel(); fadeJob = null
        talkbackStartJob?.cancel(); talkbackStartJob = null
        target = t; pendingResult = null; pendingFocus = false
        fadingOut = false; awaitingPermission = false; pressActive = false
        levelHistory = List(11) { 0 }
        // gate() can fire a permission request as a side effect while it returns Ready.
        phase = gate()
        layerOpen = true
    }

    /** 通用关闭：无结果丢弃、有结果在淡出后带回。 */
    fun close() {
        // Repeated calls during the fade do nothing, so the write-back is scheduled only once.
        if (!layerOpen || fadingOut) return
        // 关闭时序：先停引擎 → 150ms 淡出 → 写回
        talkbackStartJob?.cancel(); talkbackStartJob = null
        // The recorder is stopped and its bytes discarded; closing never sends audio.
        if (listening) {
            dropRecorder()
        }
        // Cancelling the job keeps an in-flight recognition from writing a result or calling
        // close() again.
        sendJob?.cancel(); sendJob = null
        tooShortJob?.cancel(); tooShortJob = null
        pressActive = false
        fadingOut = true
        // pendingResult is read only after the delay and the frame waits, so a result stored
        // before this point is still delivered.
        fadeJob = scope.launch {
            delay(150)
            layerOpen = false
            // 关层后再等两帧才写回，避免与关层同帧
            withFrameNanos {}
            withFrameNanos {}
            // The result is cleared before onText runs, so a reentrant close cannot deliver it
            // twice.
            pendingResult?.let { (text, t) ->
                pendingResult = null
                onText(text, t)
                announce(VoiceCopy.a11yFilled(text))
            }
            if (pendingFocus) { pendingFocus = false; onTypeSearch(target) }
        }
    }

    /** 录音中返回吞下，其余走关闭。 */
    fun onBack() { if (phase !is VoicePhase.Listening) close() }

    /** 全部收尾：停录、取消在途任务、直接关层（丢弃待写回结果）。 */
    fun cancelAll() {
        // Unlike close(), there is no fade, and any pending text or type-search focus is lost.
        talkbackStartJob?.cancel(); talkbackStartJob = null
        if (listening) { dropRecorder(); phase = VoicePhase.Ready }
        sendJob?.cancel(); sendJob = null
        tooShortJob?.cancel(); tooShortJob = null
        fadeJob?.cancel(); fadeJob = null
        engineJob?.cancel(); engineJob = null
        pressActive = false; pendingResult = null; pendingFocus = false
        awaitingPermission = false; fadingOut = false
        layerOpen = false
    }

    // ---- 闸门（图层态）----
    // 未登录不渲染 Ready。
    private fun gate(): VoicePhase {
        // Order matters: a logged-out user sees the login notice even when quota, consent or
        // permission would also fail.
        if (!ProfileStore.isLoggedIn()) return notice(VoiceNoticeKind.LOGIN)
        // A non-null blocked message for this account becomes the text of a SERVER notice.
        VoiceQuotaDay.blockedMessage(ctx, ProfileStore.accountId)?.let { return notice(VoiceNoticeKind.SERVER, it) }
        if (!VoiceUsageCopy.consented(ctx)) return VoicePhase.Consent
        return gateFromPermission()
    }

    private fun gateFromPermission(): VoicePhase {
        if (!VoiceUsageCopy.micGranted(ctx)) {
            // While the request is pending the phase stays Ready, and awaitingPermission blocks
            // presses.
            return if (canAsk()) { askPermission(); VoicePhase.Ready }
            else notice(VoiceNoticeKind.DENIED)
        }
        if (!NetworkState.hasAnyNetwork()) return notice(VoiceNoticeKind.OFFLINE)
        return VoicePhase.Ready
    }

    /**
     * False when MicPermission reports that only the system settings screen can grant the mic.
     */
    private fun canAsk() = !MicPermission.mustGoToSettings(ctx, activity)
    var activity: Activity? = null   // 调用方填

    private fun askPermission() {
        // A second request while one is outstanding is ignored.
        if (awaitingPermission) return
        // The rationale flag and send time are captured before the request so that onMicResult can
        // hand both to noteAnswer.
        awaitingPermission = true; askRationaleBefore = MicPermission.rationale(activity) ?: false
        askSentAt = SystemClock.elapsedRealtime()
        requestMic()
    }
    private var askRationaleBefore = false
    private var askSentAt = 0L

    fun onMicResult(granted: Boolean) {
        // The elapsed milliseconds since the request go to noteAnswer along with the earlier
        // rationale flag.
        val answer = MicPermission.noteAnswer(ctx, activity, granted, askRationaleBefore,
            SystemClock.elapsedRealtime() - askSentAt)
        // Cleared before the guard, so an answer that arrives after close still unblocks future
        // presses.
        awaitingPermission = false
        // Only a Ready phase on an open, non-fading layer reacts to the answer.
        if (!layerOpen || fadingOut || phase != VoicePhase.Ready) return
        when (answer) {
            // If permission is granted while offline, the result is an announced OFFLINE notice
            // instead of Ready.
            MicAnswer.GRANTED -> phase = if (NetworkState.hasAnyNetwork()) VoicePhase.Ready
                else { fail(VoiceNoticeKind.OFFLINE); return }
            // 仍可再问：保持 ready，下次按住再请求
            MicAnswer.DENIED_CAN_ASK -> {}
            MicAnswer.DENIED_PERMANENT -> fail(VoiceNoticeKind.DENIED)
            MicAnswer.NO_ANSWER -> {}
        }
    }

    fun consentAccept() {
        // Consent resumes at the permission step and does not re-check login or quota.
        if (phase != VoicePhase.Consent) return
        VoiceUsageCopy.recordConsent(ctx)
        phase = gateFromPermission()
    }

    fun onLoggedIn() { // 登录后重新过闸（fixture 守卫）
        if (fixture) return
        // Only a LOGIN notice is re-gated; any other phase stays as it is.
        if (layerOpen && !fadingOut && (phase as? VoicePhase.Notice)?.kind == VoiceNoticeKind.LOGIN)
            phase = gate()
    }
    fun onLoggedOut() { // 变未登录即停录（fixture 守卫）
        if (fixture) return
        if (!layerOpen || fadingOut) return
        talkbackStartJob?.cancel(); talkbackStartJob = null
        // 识别中登出不打断在途识别
        if (phase == VoicePhase.Recognizing) return
        if (listening) dropRecorder()
        pressActive = false
        // Also replaces Ready, Consent or TooShort with the login notice.
        fail(VoiceNoticeKind.LOGIN)
    }
    fun perform(a: VoiceAction) {
        when (a) {
            VoiceAction.LOGIN -> onNeedLogin()
            // close() picks up pendingFocus after the fade and calls onTypeSearch.
            VoiceAction.TYPE_SEARCH -> { pendingFocus = true; close() }
            // 切回时 [appActive] 复检，已授权即重新过闸
            VoiceAction.SETTINGS -> runCatching {
                // runCatching swallows any failure to open settings; FLAG_ACTIVITY_NEW_TASK is
                // needed when ctx is not an Activity.
                ctx.startActivity(Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ctx.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /** 后台失活：录音中硬停并丢弃。 */
    fun appInactive() {
        talkbackStartJob?.cancel(); talkbackStartJob = null
        if (!listening) return
        // Non-listening phases are left untouched, apart from the pending TalkBack start cancelled
        // above.
        abort(VoiceNoticeKind.INTERRUPTED)   // 丢弃，绝不识别
    }

    /** 切回前台：拒绝提示下若已授权则重新过闸。 */
    fun appActive() {
        if (fixture) return
        // Re-gates only a DENIED notice once the mic is now granted; a still-denied mic keeps the
        // notice.
        if (layerOpen && !fadingOut &&
            (phase as? VoicePhase.Notice)?.kind == VoiceNoticeKind.DENIED &&
            VoiceUsageCopy.micGranted(ctx)) phase = gate()
    }

    /** 窗口失焦：录音中一律丢弃收尾。 */
    fun windowLostFocus() {
        if (fixture) return
        talkbackStartJob?.cancel(); talkbackStartJob = null
        if (listening) abort(VoiceNoticeKind.INTERRUPTED)  // 丢弃，绝不识别
    }

    // ---- 触控 ----
    var pressActive = false
        private set

    /** 长按开始：过本地门槛后开录（返回 true = 手势被接住）。 */
    fun pressDown(): Boolean {
        // Returning false tells the caller that the gesture was not taken.
        if (fixture || !layerOpen || fadingOut || pressActive || awaitingPermission) return false
        // The phase's acceptsPress flag decides whether a capture may start from it.
        if (!(phase.acceptsPress)) return false
        // 本地门槛（无网络请求）
        if (!ProfileStore.isLoggedIn()) { fail(VoiceNoticeKind.LOGIN); return false }
        if (!VoiceUsageCopy.micGranted(ctx)) {
            if (canAsk()) askPermission() else fail(VoiceNoticeKind.DENIED)
            return false
        }
        if (!NetworkState.hasAnyNetwork()) { fail(VoiceNoticeKind.OFFLINE); return false }
        // Set before beginCapture(), which clears it again if the recorder fails to start.
        pressActive = true
        beginCapture()
        return true
    }

    /**
     * The notice and the announcement use the same text; when no text is given, fixedText(kind)
     * supplies it.
     */
    private fun fail(kind: VoiceNoticeKind, text: String = fixedText(kind)) {
        phase = notice(kind, text); announce(text)
    }

    // ---- 按住中的手势 ----
    fun moved(dyPx: Float, inPill: Boolean) {
        if (!pressActive) return
        (phase as? VoicePhase.Listening)?.let { li ->
            val cancel = dyPx < -cancelPx || inPill
            if (cancel != li.cancelZone) { phase = li.copy(cancelZone = cancel); haptic(HapticFeedbackType.TextHandleMove) }
        }
    }
    fun released() {
        if (!pressActive) return
        pressActive = false
        val li = phase as? VoicePhase.Listening ?: return
        val held = SystemClock.elapsedRealtime() - pressedAt
        // The checks run in order: cancel zone, then a hold under 500 ms, then still preparing,
        // then send. A 400 ms hold shows TooShort even after preparing has ended.
        when {
            li.cancelZone -> { dropRecorder(); phase = VoicePhase.Ready }
            held < 500 -> { dropRecorder(); showTooShort() }
            li.preparing -> { dropRecorder(); phase = VoicePhase.Ready } // 准备中松手：不发
            else -> sendCaptured()
        }
    }
    fun gestureInterrupted() {   // 系统打断手势：丢弃收尾，绝不识别
        if (!pressActive) return
        pressActive = false
        abort(VoiceNoticeKind.INTERRUPTED)
    }
    fun cancelRecognition() {
        if (phase != VoicePhase.Recognizing) return
        // The generation bump also voids a result whose job has already passed its last
        // cancellation point.
        sendJob?.cancel(); sendJob = null; generation++
        phase = VoicePhase.Ready
    }

    // ---- TalkBack 开关模型 ----
    // 第一次触发：等 800ms 后开录；录音中再次触发：停录并发送。
    var talkbackOn by mutableStateOf(false)

    /** 非按住态的录音开关。 */
    fun talkbackToggle() {
        val ph = phase
        when {
            ph is VoicePhase.Listening -> {
                // A toggle while still preparing is ignored rather than discarding the capture.
                if (!ph.preparing) sendCaptured()   // 停且发：与按住松手同款收尾
                return
            }
            fixture || !layerOpen || fadingOut || awaitingPermission -> return
            !ph.acceptsPress -> return
            // passesPressGate() may itself show a notice or start a permission request.
            !passesPressGate() -> return
        }
        // While a start is pending, repeated toggles are ignored instead of rescheduling it.
        if (talkbackStartJob?.isActive == true) return   // 已在等待中：忽略重复触发
        // Any later generation bump during the 800 ms, from a capture, recognition or
        // cancelRecognition, voids this start.
        val gen = ++generation
        announce("正在听")
        talkbackStartJob = scope.launch {
            delay(800)
            talkbackStartJob = null
            // 等待期间状态有变则不启动
            if (gen != generation || !layerOpen || fadingOut || awaitingPermission) return@launch
            if (!phase.acceptsPress) return@launch
            beginCapture()
        }
    }

    /** 非按住态的取消：录音中直接丢弃，不发、不写回。 */
    fun talkbackCancel() {
        if (listening) { dropRecorder(); phase = VoicePhase.Ready }
    }

    /**
     * Same local checks as pressDown(), with the same notices and permission request.
     */
    private fun passesPressGate(): Boolean {
        if (!ProfileStore.isLoggedIn()) { fail(VoiceNoticeKind.LOGIN); return false }
        if (!VoiceUsageCopy.micGranted(ctx)) {
            if (canAsk()) askPermission() else fail(VoiceNoticeKind.DENIED)
            return false
        }
        if (!NetworkState.hasAnyNetwork()) {
            fail(VoiceNoticeKind.OFFLINE); return false
        }
        return true
    }

    /** TalkBack 关闭：撤掉等待中的启动；非按住的录音直接丢弃。 */
    fun onTalkbackOff() {
        talkbackStartJob?.cancel(); talkbackStartJob = null
        // A capture held by a finger is left for released() to finish.
        if (!listening || pressActive) return
        dropRecorder(); phase = VoicePhase.Ready
    }

    /**
     * Makes the 10-second haptic fire once per capture.
     */
    private var warned = false

    private fun beginCapture() {
        if (!layerOpen || fadingOut) return
        tooShortJob?.cancel(); tooShortJob = null
        engineJob?.cancel(); engineJob = null
        // The new generation voids callbacks and jobs from earlier captures.
        val g = ++generation
        pressedAt = SystemClock.elapsedRealtime()
        warned = false
        levelHistory = List(11) { 0 }
        phase = VoicePhase.Listening(preparing = true, elapsedMs = 0, cancelZone = false)
        // 通知对讲：语音输入开始
        IntercomProvider.peek()?.voiceInputActiveChanged(true)
        val rec = VoiceRecorder(ctx)
        if (!rec.start(
                onLevel = { lv -> if (g == generation && recorder === rec) pushLevel(lv) },
                onElapsedMs = { ms -> if (g == generation && recorder === rec) tick(ms) },
                onAutoStop = { if (g == generation && recorder === rec) autoSend() },
                onInterrupted = { if (g == generation && recorder === rec) abort(VoiceNoticeKind.INTERRUPTED) },
            )) {
            // 启动失败：撤回语音输入状态
            IntercomProvider.peek()?.voiceInputActiveChanged(false)
            // Clears the press flag that pressDown() set before calling here.
            pressActive = false
            fail(VoiceNoticeKind.CANNOT_RECORD)
            return
        }
        // Assigned only after a successful start, so callbacks that fire during start() fail the
        // identity check.
        recorder = rec
        // 开录时停掉播报
        RallyVoice.stopSpeakingForMic()
        engineJob = scope.launch {
            // 下一帧：准备态转为正式录音
            withFrameNanos {}
            val li = phase as? VoicePhase.Listening ?: return@launch
            // Skips the switch if a newer capture began or the phase already left preparing.
            if (g != generation || !li.preparing) return@launch
            phase = li.copy(preparing = false, elapsedMs = 0)
            haptic(HapticFeedbackType.LongPress)
        }
    }

    private fun pushLevel(lv: Int) {
        val li = phase as? VoicePhase.Listening ?: return
        if (li.preparing) return
        // Prepends and keeps 11 entries: with [a..k] and a new level lv, the list becomes [lv,
        // a..j].
        levelHistory = (listOf(lv) + levelHistory.take(10))
    }

    private fun tick(ms: Long) {
        val li = phase as? VoicePhase.Listening ?: return
        if (li.preparing) return   // 准备中不计时
        // The displayed time is capped: 16,200 ms shows as 15,000.
        phase = li.copy(elapsedMs = ms.coerceAtMost(15_000))
        // Crossing 10,000 ms gives one warning haptic per capture.
        if (ms >= 10_000 && !warned) { warned = true; haptic(HapticFeedbackType.TextHandleMove) }
    }

    private fun autoSend() {
        // 录音端自动结束：触觉后发送
        (phase as? VoicePhase.Listening ?: return).let { if (it.preparing) return }
        haptic(HapticFeedbackType.LongPress)
        sendCaptured()
    }

    private fun sendCaptured() {
        // Null when no recorder is held, for example after it was already dropped, and then
        // nothing is sent.
        val pcm = dropRecorder() ?: return
        // Captures shorter than VoiceRecorder.MIN_BYTES get the too-short feedback instead of a
        // recognition request.
        if (pcm.size >= VoiceRecorder.MIN_BYTES) recognize(pcm) else showTooShort()
    }

    private fun showTooShort() {
        phase = VoicePhase.TooShort
        announce("说话时间太短")
        tooShortJob?.cancel()
        // After 1.6 s the phase returns to Ready only if it is still TooShort.
        tooShortJob = scope.launch {
            delay(1600)
            if (phase == VoicePhase.TooShort) phase = VoicePhase.Ready
        }
    }

    /** 中断收尾：停录丢弃，不识别。 */
    private fun abort(kind: VoiceNoticeKind) {
        // Only a live capture is aborted; other phases keep their state.
        if (!listening) return
        dropRecorder(); pressActive = false
        fail(kind)
    }

    /** 停掉引擎并取回录音；无录音返回 null。 */
    private fun dropRecorder(): ByteArray? {
        // Cancelling engineJob stops a pending preparing-to-listening switch for this capture.
        engineJob?.cancel(); engineJob = null
        val rec = recorder ?: return null
        recorder = null
        val pcm = rec.stop()
        // Speech resumes and the intercom is notified only when a recorder was actually held.
        RallyVoice.resumeAfterMic()
        // 通知对讲：语音输入结束
        IntercomProvider.peek()?.voiceInputActiveChanged(false)
        return pcm
    }

    private fun recognize(pcm: ByteArray) {
        // Offline is checked again, because the network may drop during the recording.
        if (!NetworkState.hasAnyNetwork()) { fail(VoiceNoticeKind.OFFLINE); return }
        phase = VoicePhase.Recognizing
        announce("识别中")
        val g = ++generation
        // The target is captured so the text goes to the slot chosen when the audio was sent.
        val t = target
        sendJob = scope.launch {
            val r = VoiceRecognizer.recognize(ctx, pcm, t.slot)
            // A cancelled or superseded recognition drops its result here.
            if (g != generation) return@launch
            sendJob = null
            when (r) {
                is VoiceOutcome.Text -> {
                    pendingResult = r.text to t
                    // close() delivers pendingResult to onText after the fade.
                    close()   // 关闭后写回
                }
                is VoiceOutcome.Failed -> fail(r.kind, r.message)
            }
        }
    }

    /** 调试/截图用：绕过闸门直接设定状态并开层。 */
    fun debugOpen(t: VoiceTarget, p: VoicePhase, history: List<Int>? = null, talkback: Boolean = false) {
        // Skips every gate and the fixture check, and does not reset jobs, recorder or pending
        // results.
        target = t; phase = p; fadingOut = false; talkbackForced = talkback
        if (history != null) levelHistory = history
        layerOpen = true
    }
}
