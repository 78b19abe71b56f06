/*
 * Runs one voice-intercom session at a time for a ride: it checks the server switch, login and
 * microphone status, starts a foreground service, fetches a credential and joins the engine
 * channel, then keeps renewing the credential on a timer until a leave or failure. Engine
 * callbacks arrive through the IntercomEngineSink overrides and feed IntercomMachine transitions,
 * roster updates and the speaking sets. Every public var has a private setter that calls publish,
 * so uiState carries a fresh snapshot after each change. Each async fetch or timer captures gen,
 * or echoGen for the echo test, and drops its result once that counter has moved. tearDown bumps
 * gen, cancels the handles and stops the engine and the service. The echo test shares the engine,
 * runs only when the state allows it, and fails if no playback from the echo uid arrives.
 */
package cn.galnevia.app.rally.intercom

import cn.galnevia.app.data.ReportBody
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 集结对讲引擎:进退频道、续凭证、试音、名册与发言状态。
 *
 * `state` 是单一事实来源,前台服务随进频道拉起、随收尾停掉。
 *
 * 厂商接线:
 * - [engine] 引擎门面
 * - [source] 凭证来源
 */
class RallyIntercom(
    private val engine: IntercomEngine,
    private val source: IntercomCredentialSource,
    private val clock: IntercomClock,
    private val foreground: IntercomForeground,
    /** 服务器总开关 rallyVoice。 */
    private val serverOn: () -> Boolean,
    /** 是否已登录。没登录不进频道。 */
    private val loggedIn: () -> Boolean,
    /** 麦克风状态真源(运行时读)。 */
    private val micStatus: () -> IntercomMicStatus,
    private val reporter: IntercomReporter,
    private val log: (String) -> Unit,
) : IntercomEngineSink {
    // ─── 对外状态 ──────────────────
    // 麦克风被拒的那次操作。UI 据此出常驻提示;[dismissMicDenied] 或下一次 [start] 才清。
    var micDeniedFor: IntercomAction? = null
        /**
         * Written by start's NO_MIC_PERMISSION branch and by debugForce, and cleared by start and
         * dismissMicDenied; leave does not touch it.
         */
        private set(value) {
            field = value
            publish()
        }

    // ─── 状态 ─────────────────────────────────────────
    var state: IntercomState = IntercomState.Ready
        /**
         * Only transition and debugForce assign it, and transition skips results equal to the
         * current state, so those calls publish only on a real change.
         */
        private set(value) {
            field = value
            publish()
        }
    /**
     * tearDown leaves this alone, so a failed join keeps the ride and the Failed state still
     * points at it; leave drops it unless reason.keepsRide, and startFailed drops it for Locked,
     * NotInTeam and Ended.
     */
    var rideId: String? = null
        private set(value) {
            field = value
            publish()
        }
    val micMuted: Boolean
        get() = micMutedState
    /**
     * Changed only through assignMicMuted, which also publishes; micMuted above is its read-only
     * view.
     */
    private var micMutedState = false

    /**
     * tearDown calls reset on it, while only a LoggedOut leave also calls clearMutes.
     */
    var roster: IntercomRoster = IntercomRoster()
        private set(value) {
            field = value
            publish()
        }

    /** 发言者 uid 集合。**不含自己**,自己是 [meSpeaking]。 */
    var speakingUids: Set<Long> = emptySet()
        private set(value) {
            field = value
            publish()
        }

    /** 自己在说话。 */
    var meSpeaking: Boolean = false
        private set(value) {
            field = value
            publish()
        }
    /** 本会话我的 account。 */
    var myAccount: String? = null
        private set(value) {
            field = value
            publish()
        }

    // ─── 试音状态 ─────────
    var echo: IntercomEchoState = IntercomEchoState.Idle
        private set(value) {
            field = value
            publish()
        }

    /** ride → 对讲被锁的原因文案。取到该 ride 的凭证或收到解锁通知时清除。 */
    var lockedMessages: Map<String, String> = emptyMap()
        private set(value) {
            field = value
            publish()
        }

    /**
     * Declared after every field that snapshot reads. Property initializers skip the custom
     * setters, so no publish runs before _ui exists.
     */
    private val _ui = MutableStateFlow(snapshot())
    val uiState: StateFlow<IntercomUiState> = _ui.asStateFlow()

    /**
     * Adds one for self only in channel; for example, two other peers while connected gives 3, and
     * the same roster outside the channel gives 2.
     */
    val headCount: Int get() = roster.otherCount + if (state.inChannel) 1 else 0

    // 生成号:同一次会话里所有异步入口(取凭证 / 定时)都带上它,结束即作废——晚回来的结果不会复活一场会话。
    private var gen = 0
    /**
     * tearDown cancels and nulls startFetch, renewFetch, rejoinFetch and all three timers;
     * reportFetch is only replaced when a newer report starts.
     */
    private var startFetch: IntercomCancellable? = null
    private var renewFetch: IntercomCancellable? = null
    private var rejoinFetch: IntercomCancellable? = null
    private var reportFetch: IntercomCancellable? = null
    private var renewTimer: IntercomCancellable? = null
    private var joinTimeout: IntercomCancellable? = null
    private var speakingTimer: IntercomCancellable? = null

    /**
     * renewing blocks overlapping renewNow calls until a current-gen result arrives or tearDown
     * clears it. renewAttempt counts consecutive retries passed to retryDelay and goes back to 0
     * on success.
     */
    private var renewing = false
    private var renewAttempt = 0
    /**
     * Feeds the 20-second throttle in renewNow; null means there has been no renewal yet in this
     * session.
     */
    private var lastRenewAtMs: Long? = null
    /**
     * Allows one refetch-and-rejoin per start after a token failure; only start resets it.
     */
    private var rejoinTried = false

    /**
     * The expiry is now + ttl * 1000; for example, ttl 3600.0 at now 1_000_000 gives 4_600_000.
     * retryRenew measures the time left against it.
     */
    private var credential: IntercomCredential? = null
    private var credentialExpiresAtMs: Long? = null
    /**
     * Set by engineJoined and used to skip our own uid in the remote callbacks; join clears it
     * before each new join.
     */
    private var myUid: Long? = null

    /** 对讲是否把麦克风让给了语音输入。 */
    private var captureYielded = false

    /** 试音的生成号:取凭证 / 10 秒计时各带一张,跳号即作废——晚到的结果不会复活一轮试音(对齐 [gen])。 */
    private var echoGen = 0
    /**
     * echoPlaybackSeen turns true when the echo uid's stream starts or decodes, and runEchoTest
     * resets it for each new run.
     */
    private var echoFetch: IntercomCancellable? = null
    private var echoTimer: IntercomCancellable? = null
    private var echoPlaybackSeen = false

    /** 试音引擎是否开着。 */
    private var echoEngineOn = false

    /**
     * The exit handler routes a stop from the foreground service into an ordinary user leave. The
     * final publish pushes the initial snapshot.
     */
    init {
        engine.sink = this
        // 前台服务的退出入口 = 主动退出
        foreground.setExitHandler { leave(IntercomLeaveReason.User) }
        publish()
    }

    /**
     * Returns the state only for the ride this instance currently holds, and null for any other
     * ride.
     */
    fun session(forRide: String): IntercomState? = if (rideId == forRide) state else null

    fun noteVoiceUnlocked(rideId: String) {
        clearLockedMemory(rideId, "集结对讲已解锁")
    }

    fun noteInitiatorIsMember(rideId: String) {
        clearLockedMemory(rideId, "发起人已是会员")
    }

    /**
     * Does nothing, and logs nothing, when no lock message is stored for the ride.
     */
    private fun clearLockedMemory(id: String, why: String) {
        if (!lockedMessages.containsKey(id)) return
        lockedMessages = lockedMessages - id
        note("$why → 清掉本机 voice_locked 记忆 ride=$id")
    }

    fun isSpeaking(uid: Long): Boolean = uid in speakingUids

    fun dismissMicDenied() {
        micDeniedFor = null
    }

    // ─── 进频道 ──────────────────────────────────────────────────

    fun start(id: String) {
        // A server-off or logged-out start returns without changing state. A denied microphone
        // goes through fail, so the state becomes Failed with the ride set.
        if (!serverOn()) { note("不进:服务端 rallyVoice 未开"); return }
        if (!loggedIn()) { note("不进:未登录"); return }
        if (micStatus() == IntercomMicStatus.DENIED) {
            note("不进:麦克风被拒")
            fail(id, "麦克风没有打开")
            return
        }
        // Tapping the same ride again while in channel does nothing.
        if (rideId == id && state.inChannel) return // 同一张工单,幂等

        // Switching rides while in channel runs a full user leave first, so the old channel and
        // service are torn down before the new ride is assigned.
        if (state.inChannel) leave(IntercomLeaveReason.User) // 切工单:先离开

        // The echo test and the channel share the engine, so any running test is cancelled before
        // joining.
        cancelEcho("开启对讲")
        // Every callback of this attempt compares against g, so a later leave or restart makes
        // them return early.
        val g = ++gen
        rideId = id
        // Each new session starts unmuted, with one rejoin allowed, no mic-denied banner and no
        // lock message for this ride.
        assignMicMuted(false)
        rejoinTried = false
        micDeniedFor = null
        if (lockedMessages.containsKey(id)) lockedMessages = lockedMessages - id
        transition(IntercomEvent.StartTapped)
        note("开启对讲 ride=$id")

        // ① 拉起前台服务
        when (foreground.start(id)) {
            // The credential is fetched only after the service has started; the other two results
            // leave without fetching.
            IntercomService.StartResult.STARTED -> {
                // ② 取凭证 → ③ 进频道(startFetch 保留句柄:离开时一并作废它的回调)
                startFetch = source.fetchInteractive(id, echo = false) { result ->
                    if (g != gen) return@fetchInteractive
                    when (result) {
                        is IntercomFetchResult.Ok -> join(result.credential, g)
                        is IntercomFetchResult.Failed -> startFailed(result.failure, id)
                    }
                }
            }
            IntercomService.StartResult.NO_MIC_PERMISSION -> {
                // 没有麦克风权限:不进频道,标出麦克风被拒
                note("前台服务:没有麦克风权限 → 不进频道")
                // Leaves first and then sets micDeniedFor, because leave does not clear that field
                // and the banner has to outlast the teardown.
                leave(IntercomLeaveReason.User)
                micDeniedFor = IntercomAction.START
            }
            IntercomService.StartResult.REFUSED -> {
                // 系统拒起前台服务:不进频道
                note("前台服务:系统不让起 → 不进频道")
                leave(IntercomLeaveReason.Failed("手机系统没让对讲启动,点「重试」再开一次"))
            }
        }
    }

    /**
     * Each guard below runs tearDown and then moves to Failed. tearDown bumps gen, so the pending
     * callbacks of this attempt are dropped, and rideId stays set.
     */
    private fun join(cred: IntercomCredential, g: Int) {
        if (!cred.isJoinable) {
            // 凭证缺字段:进频道必败,直接失败
            note("凭证缺字段 appId=${cred.appId.isNotEmpty()} channel=${cred.channel.isNotEmpty()} " +
                "account=${cred.account.isNotEmpty()} token=${cred.token.isNotEmpty()}")
            tearDown()
            transition(IntercomEvent.Left(IntercomLeaveReason.Failed("对讲暂时用不了,请稍后再试")))
            return
        }
        // 前台服务没在跑就不进频道
        if (!foreground.isRunning) {
            note("前台服务没在跑(系统没让起 / 已停)→ 不进频道")
            tearDown()
            transition(IntercomEvent.Left(IntercomLeaveReason.Failed("手机系统没让对讲启动,点「重试」再开一次")))
            return
        }
        if (!engine.prepare(cred.appId)) {
            tearDown()
            transition(IntercomEvent.Left(IntercomLeaveReason.Failed("对讲暂时用不了,请稍后再试")))
            return
        }
        engine.sink = this // 每次加入前重绑 sink
        credential = cred
        // Same expiry rule as in renewNow and the rejoin path: ttl is in seconds and the expiry in
        // milliseconds.
        credentialExpiresAtMs = clock.nowMs() + (cred.ttl * 1000).toLong()
        myAccount = cred.account
        myUid = null
        // Keeps the engine's mute in line with the assignMicMuted(false) made in start.
        engine.setMicMuted(false)

        val ret = engine.join(cred.token, cred.channel, cred.account)
        note("加入频道 ${cred.channel} account=${cred.account} 返回=$ret 凭证有效期=${cred.ttl.toInt()}s echo凭证=${cred.echoToken != null}")
        if (ret != 0) {
            // 转 Failed(不直接 Idle):rideId 还在,UI 才知道哪张工单失败了
            tearDown()
            transition(IntercomEvent.Left(IntercomLeaveReason.Failed(IntercomCopy.joinFailed(ret))))
            return
        }

        // 20 秒没进频道 → 放弃
        joinTimeout?.cancel()
        // Fires only if this is still the same session and it is still Connecting; markJoined also
        // cancels the timer on success.
        joinTimeout = clock.schedule(JOIN_TIMEOUT_SEC) {
            if (gen == g && state == IntercomState.Connecting) {
                note("20 秒没进频道 → 放弃")
                tearDown()
                transition(IntercomEvent.Left(IntercomLeaveReason.Failed("连不上对讲,请检查网络后重试")))
            }
        }
    }

    /**
     * tearDown runs first whatever the failure. Locked, NotInTeam and Ended also drop rideId;
     * every other failure keeps it and shows the failure's own message.
     */
    private fun startFailed(f: IntercomTokenFailure, rideId: String) {
        note("取凭证失败:$f")
        tearDown()
        when (f) {
            // 被叫锁:记住本 ride 的原因文案,下次取到凭证即清
            is IntercomTokenFailure.Locked -> {
                // Falls back to a fixed text when the failure carries no message; start, startEcho
                // or an unlock notice removes the entry again.
                lockedMessages = lockedMessages + (rideId to (f.msg ?: "发起人是会员时,全队可用对讲"))
                this.rideId = null
                transition(IntercomEvent.Left(IntercomLeaveReason.Locked(f.msg)))
            }
            is IntercomTokenFailure.NotInTeam -> { this.rideId = null; transition(IntercomEvent.Left(IntercomLeaveReason.Removed)) }
            is IntercomTokenFailure.Ended -> { this.rideId = null; transition(IntercomEvent.Left(IntercomLeaveReason.Ended)) }
            is IntercomTokenFailure.Off,
            is IntercomTokenFailure.Limited,
            IntercomTokenFailure.Unauthorized,
            IntercomTokenFailure.Banned,
            is IntercomTokenFailure.Transient,
            is IntercomTokenFailure.PhoneRequired -> transition(IntercomEvent.Left(IntercomLeaveReason.Failed(f.message)))
        }
    }

    /** 转 Failed(不直接 Idle):带上 rideId,UI 才知道哪张工单失败了。 */
    private fun fail(rideId: String, message: String) {
        // Sets rideId before the transition so the Failed snapshot already names the ride.
        this.rideId = rideId
        transition(IntercomEvent.Left(IntercomLeaveReason.Failed(message)))
    }

    // ─── 离开 ────────────────────────────────────────────────────

    fun leave(reason: IntercomLeaveReason) {
        // wasIn is read before tearDown. A leave from outside the channel still transitions when
        // reason.nextState would change the state.
        val wasIn = state.inChannel
        note("退出 原因=${reason.debugName} 之前=${state.debugName}")
        tearDown()
        // Logging out wipes every ride's lock message and the per-account peer mutes.
        if (reason == IntercomLeaveReason.LoggedOut) {
            lockedMessages = emptyMap()
            roster = roster.clearMutes()
        }
        // 在频道里,或这次离开会改变状态,才走转移
        if (wasIn || state != reason.nextState(state)) transition(IntercomEvent.Left(reason))
        // Runs after the transition, so the Left state is published first with the ride still
        // attached.
        if (!reason.keepsRide) this.rideId = null
        assignMicMuted(false)
    }

    private fun tearDown() {
        // Bumped first, so any callback that runs during or after these steps sees a stale
        // generation and returns.
        gen++ // 作废所有异步回调
        renewTimer?.cancel(); renewTimer = null
        joinTimeout?.cancel(); joinTimeout = null
        speakingTimer?.cancel(); speakingTimer = null
        echoTimer?.cancel(); echoTimer = null
        startFetch?.cancel(); startFetch = null
        renewFetch?.cancel(); renewFetch = null
        rejoinFetch?.cancel(); rejoinFetch = null
        renewing = false
        renewAttempt = 0
        lastRenewAtMs = null
        credential = null
        credentialExpiresAtMs = null
        myUid = null
        captureYielded = false
        // When this runs inside the channel, endEchoEngine skips its own shutdown because the
        // state is still inChannel; the shutdown below runs anyway.
        endEchoEngine()
        // Pending echo-test fetch results are dropped along with the session's.
        echoGen++ // 作废在途试音的取证回调
        echoFetch?.cancel(); echoFetch = null
        echo = IntercomEchoState.Idle
        engine.leave()
        engine.shutdown()
        foreground.stop()
        roster = roster.reset()
        speakingUids = emptySet()
        meSpeaking = false
    }

    /** 工单没了:我正在这张工单上(在频道里或断线中)才离开。 */
    fun noteRideGone(id: String, reason: IntercomLeaveReason) {
        // Acts only for the held ride and only when it is in channel or disconnected; Idle or
        // Failed states are left as they are.
        if (this.rideId == id && (state.inChannel || state.isDisconnected)) leave(reason)
    }

    // ─── 麦与台面（UI 动作）─────────────────────────────────────

    fun setMicMuted(muted: Boolean) {
        // Ignored outside the channel; start resets the mute to false anyway.
        if (!state.inChannel) return
        assignMicMuted(muted)
        engine.setMicMuted(muted)
        note(if (muted) "闭麦" else "开麦")
    }

    /**
     * Works outside the channel too. The mute is stored by account, so bind re-applies it through
     * shouldMute when that account appears later.
     */
    fun setPeerMuted(account: String, muted: Boolean) {
        roster = roster.setMuted(account, muted)
        // 同一账号可能对应多个 uid,逐个落到引擎
        roster.peers.values.forEach { peer ->
            if (peer.account == account) engine.setRemoteMuted(peer.uid, muted)
        }
        note("${if (muted) "静音" else "取消静音"}队友 $account")
    }

    /** 举报队友。 */
    fun reportPeer(
        id: String,
        name: String,
        account: String?,
        reasonCode: String,
        myNickname: String,
        done: (IntercomReportOutcome) -> Unit,
    ) {
        // Replies NEED_LOGIN at once without calling the reporter; otherwise the previous report's
        // handle is cancelled before the new one starts.
        if (!loggedIn()) { done(IntercomReportOutcome.NEED_LOGIN); return }
        note("举报队友 $name(${account ?: "?"}) 原因=$reasonCode")
        reportFetch?.cancel()
        reportFetch = reporter.report(
            id,
            ReportBody(
                reason = reasonCode,
                detail = IntercomCopy.reportDetail(name, account),
                nickname = myNickname,
            ),
        ) { ok -> done(if (ok) IntercomReportOutcome.SENT else IntercomReportOutcome.FAILED) }
    }

    /** 语音输入录音期间,对讲让出麦克风;结束后收回。 */
    fun voiceInputActiveChanged(active: Boolean) {
        // Parsed as (!inChannel && !echoEngineOn) || captureYielded == active. For example, in
        // channel with active true and captureYielded false, capture is turned off; a second true
        // call then returns.
        if (!state.inChannel && !echoEngineOn || captureYielded == active) return
        captureYielded = active
        engine.setCaptureEnabled(!active)
        note(if (active) "说地名在录音 → 对讲让出麦克风" else "说地名结束 → 对讲收回麦克风")
    }

    // ─── 试音（不进频道)────────────────────────────

    fun runEchoTest(id: String) {
        if (!serverOn()) { note("试音:不进,服务端 rallyVoice 未开"); return }
        if (!loggedIn()) { note("试音:不进,未登录"); return }
        // 单一守卫:试音进行中不重复开始
        if (echo.isBusy) return
        // 互斥:对讲占着频道时不起试音
        if (!state.allowsEchoTest) {
            note("试音:不进,对讲占着频道(${state.debugName}),声网要求频道里不能有音频在发布")
            return
        }
        // A denied microphone becomes a Failed echo state and leaves the channel state untouched.
        if (micStatus() == IntercomMicStatus.DENIED) {
            echoFail(IntercomEchoFailure.MicDenied)
            return
        }

        // The callback and the finish timer both compare against g; cancelEcho, echoFail and
        // tearDown bump echoGen.
        val g = ++echoGen
        echo = IntercomEchoState.Fetching
        echoPlaybackSeen = false
        note("试音:取试音凭证 ride=$id")
        echoFetch = source.fetchInteractive(id, echo = true) { result ->
            if (g != echoGen) return@fetchInteractive
            when (result) {
                is IntercomFetchResult.Ok -> startEcho(id, result.credential, g)
                // 试音不碰 Left,只落 echo;被叫锁照常记住。
                is IntercomFetchResult.Failed -> {
                    val f = result.failure
                    // Remembers the lock like start does, but only the echo state changes.
                    if (f is IntercomTokenFailure.Locked) {
                        lockedMessages = lockedMessages + (id to (f.msg ?: "发起人是会员时,全队可用对讲"))
                    }
                    echoFail(IntercomEchoFailure.NoCredential(f.message))
                }
            }
        }
    }

    private fun startEcho(rideId: String, cred: IntercomCredential, g: Int) {
        // 取到凭证即清本 ride 的被叫锁记忆
        if (lockedMessages.containsKey(rideId)) lockedMessages = lockedMessages - rideId
        val ch = cred.echoChannel
        val tk = cred.echoToken
        if (ch.isNullOrEmpty() || tk.isNullOrEmpty() || cred.appId.isEmpty()) {
            note("试音:响应里没有试音凭证 appId=${cred.appId.isNotEmpty()} echoChannel=${cred.echoChannel != null} echoToken=${cred.echoToken != null}")
            echoFail(IntercomEchoFailure.NoCredential("试音暂时用不了,请稍后再试"))
            return
        }
        // 取证期间状态变了,不再允许试音 → 回 Idle
        if (!state.allowsEchoTest) { echo = IntercomEchoState.Idle; return }
        if (!engine.prepare(cred.appId)) { echoFail(IntercomEchoFailure.Sdk(-7)); return }
        engine.sink = this
        // 回放间隔 3 秒
        val ret = engine.startEchoTest(ch, tk, IntercomEchoState.INTERVAL)
        note("试音:startEchoTest channel=$ch 间隔=3s 返回=$ret")
        if (ret != 0) {
            // echoEngineOn is still false here, so endEchoEngine inside echoFail would skip the
            // shutdown; it has to be done explicitly.
            engine.shutdown()
            echoFail(IntercomEchoFailure.Sdk(ret))
            return
        }
        echoEngineOn = true
        // 试音跑 10 秒
        val endsAtMs = clock.nowMs() + 10_000L
        echo = IntercomEchoState.Running(endsAtMs)
        echoTimer?.cancel()
        // The timer checks echoGen, so a cancel or failure before it fires turns it into a no-op.
        echoTimer = clock.schedule(IntercomEchoState.DURATION) { if (echoGen == g) finishEcho() }
    }

    /**
     * Idle does nothing, a finished or failed result just goes back to Idle, and only a busy test
     * is cancelled.
     */
    fun stopEchoTest() {
        if (echo == IntercomEchoState.Idle) return
        // 不在进行中(如已失败):只清回 Idle
        if (!echo.isBusy) { echo = IntercomEchoState.Idle; return }
        cancelEcho("手动结束")
    }

    /**
     * Success means at least one STARTING or DECODING report for the echo uid; otherwise the run
     * ends as NoPlayback.
     */
    private fun finishEcho() {
        val saw = echoPlaybackSeen
        endEchoEngine()
        if (saw) {
            echo = IntercomEchoState.Idle
            note("试音:结束,收到回放")
        } else {
            echoFail(IntercomEchoFailure.NoPlayback)
        }
    }

    /** 取消试音,回到 Idle。 */
    private fun cancelEcho(why: String) {
        // Returns early when neither a test state nor a running engine exists, so start's
        // cancelEcho logs nothing in the common case.
        if (echo == IntercomEchoState.Idle && !echoEngineOn) return
        echoGen++
        echoFetch?.cancel(); echoFetch = null
        endEchoEngine()
        echo = IntercomEchoState.Idle
        note("试音:结束($why)")
    }

    private fun echoFail(f: IntercomEchoFailure) {
        echoGen++
        echoFetch?.cancel(); echoFetch = null
        endEchoEngine()
        echo = IntercomEchoState.Failed(f)
        note("试音:失败 ${f.debugName}")
    }

    /**
     * The timer is always cancelled, stopEchoTest runs only if the test engine is on, and shutdown
     * happens only outside the channel, where the test owns the engine.
     */
    private fun endEchoEngine() {
        echoTimer?.cancel(); echoTimer = null
        if (!echoEngineOn) return
        echoEngineOn = false
        note("试音:stopEchoTest 返回=${engine.stopEchoTest()}")
        if (!state.inChannel) {
            // 不在频道里:试音独占引擎,结束即关
            captureYielded = false
            engine.shutdown()
        }
    }

    // ─── 状态迁移 ────────────────────────────────────────────────

    private fun transition(e: IntercomEvent) {
        val old = state
        // IntercomMachine decides every state change; an equal result skips the assignment, the
        // log and the publish.
        val new = IntercomMachine.next(old, e)
        if (new == old) return
        state = new
        note("状态 ${old.debugName} → ${new.debugName}")
    }

    private fun note(text: String) = log("对讲:$text")

    // ─── 续凭证定时器 ─────────────────────────────

    private fun scheduleRenew(afterSec: Double) {
        // Keeps only one renewal timer; the gen captured now makes it a no-op once the session
        // ends.
        renewTimer?.cancel()
        val g = gen
        renewTimer = clock.schedule(afterSec) { if (gen == g) renewNow("定时") }
    }

    /**
     * 拉新凭证续上。只在频道里、且没有续期在途时进行;距上次续上不到 20 秒不重复拉,[force] 除外。
     */
    fun renewNow(why: String, force: Boolean = false) {
        val r = rideId ?: return
        // Needs a held ride and an in-channel state, and only one renewal can be pending.
        if (!state.inChannel || renewing) return
        val last = lastRenewAtMs
        // Example: the last renewal was at 100_000 ms and now is 115_000 ms, giving 15.0 s, so it
        // skips unless forced; engineRequestToken forces it.
        if (!force && last != null && (clock.nowMs() - last) / 1000.0 < 20.0) return
        renewing = true
        val g = gen
        note("续凭证($why)")
        renewFetch = source.fetch(r, echo = false) { result ->
            if (g != gen) return@fetch
            // Cleared only for a current-gen result; a stale one returns first and tearDown clears
            // the flag itself.
            renewing = false
            when (result) {
                is IntercomFetchResult.Ok -> {
                    val cred = result.credential
                    // 凭证不可用 → 隔一会儿再试
                    if (!cred.isJoinable) { retryRenew(); return@fetch }
                    engine.renew(cred.token)
                    credential = cred
                    credentialExpiresAtMs = clock.nowMs() + (cred.ttl * 1000).toLong()
                    lastRenewAtMs = clock.nowMs()
                    renewAttempt = 0
                    // The next renewal time comes from IntercomTokenPolicy based on the new ttl,
                    // the same rule markJoined uses.
                    val delay = IntercomTokenPolicy.renewDelay(cred.ttl)
                    scheduleRenew(delay)
                    note("凭证已续,下一次 ${delay.toInt()} 秒后")
                }
                is IntercomFetchResult.Failed -> {
                    note("续凭证失败:${result.failure}")
                    // Permanent failures leave with the failure's own reason; all others retry
                    // while the credential still has time left.
                    if (result.failure.isPermanent) leave(result.failure.leaveReason)
                    else retryRenew() // 网络抖 / 限流 / 服务抖:隔一会儿再试,别让频道死
                }
            }
        }
    }

    /**
     * 续期没续上 → 按策略隔一会儿再来;凭证到期仍未续上就断开。
     */
    private fun retryRenew() {
        // Seconds left before expiry, 0 when no expiry is known; for example, an expiry 30_000 ms
        // ahead gives 30.0. A null delay from the policy means giving up.
        val untilExpiry = ((credentialExpiresAtMs ?: clock.nowMs()) - clock.nowMs()) / 1000.0
        val delay = IntercomTokenPolicy.retryDelay(renewAttempt, untilExpiry)
        if (delay != null) {
            renewAttempt++
            scheduleRenew(delay)
            return
        }
        note("凭证过期仍未续上 → 断开")
        leave(IntercomLeaveReason.Failed("网络不稳,对讲已断开,请重试"))
    }

    /**
     * Rebuilds both speaking flags from roster timestamps, where a null speakingUntilMs counts as
     * silent. It assigns only on change to avoid extra publishes, and re-arms every
     * SPEAKING_REFRESH_SEC while anyone is still speaking.
     */
    private fun scheduleSpeakingRefresh() {
        val nowMs = clock.nowMs()
        // 还在发言窗口内的对端
        val activePeers = roster.peers.values
            .filter { (it.speakingUntilMs ?: Long.MIN_VALUE) > nowMs }
        val speaking = activePeers.map { it.uid }.toSet()
        val selfSpeaking = roster.meSpeaking(nowMs)
        if (speaking != speakingUids) speakingUids = speaking
        if (selfSpeaking != meSpeaking) meSpeaking = selfSpeaking
        // 都没人说话就停刷新
        speakingTimer?.cancel(); speakingTimer = null
        if (speaking.isEmpty() && !selfSpeaking) return
        val g = gen
        speakingTimer = clock.schedule(SPEAKING_REFRESH_SEC) { if (gen == g) scheduleSpeakingRefresh() }
    }

    // ─── 测试入口 ──
    // 让预览 / UI 测试直接置出任一状态,无需真连引擎。
    fun debugForce(
        state: IntercomState,
        rideId: String?,
        micMuted: Boolean = false,
        peers: List<DebugPeer> = emptyList(),
        meSpeaking: Boolean = false,
        muted: List<String> = emptyList(),
        echo: IntercomEchoState = IntercomEchoState.Idle,
        locked: Map<String, String> = emptyMap(),
        micDenied: IntercomAction? = null,
    ) {
        // Sets the fields directly, without transition, gen or the engine. The roster is rebuilt
        // by joining each peer, binding the accounts that are present, then muting the listed
        // accounts.
        this.state = state
        this.rideId = rideId
        assignMicMuted(micMuted)
        var r = IntercomRoster()
        peers.forEach { p ->
            r = r.joined(p.uid)
            p.account?.let { r = r.bind(p.uid, it) }
        }
        muted.forEach { r = r.setMuted(it, true) }
        roster = r
        speakingUids = peers.filter { it.speaking }.map { it.uid }.toSet()
        this.meSpeaking = meSpeaking
        this.echo = echo
        lockedMessages = locked
        micDeniedFor = micDenied
    }

    /** 测试桩:一个对端。 */
    data class DebugPeer(val uid: Long, val account: String?, val speaking: Boolean = false)

    // ─── 引擎回调 ──
    // uid 4294967295 是试音回放流,不算自己也不算队友。

    override fun engineJoined(uid: Long) {
        /**
         * The echo playback uid is ignored here, so it never becomes myUid.
         */
        if (uid == 4294967295L) return
        myUid = uid
        markJoined()
    }

    private fun markJoined() {
        // Runs only from Connecting or Reconnecting. engineJoined and a CONNECTED event can both
        // arrive, and the second call then returns.
        if (state != IntercomState.Connecting && state != IntercomState.Reconnecting) return
        joinTimeout?.cancel(); joinTimeout = null
        transition(IntercomEvent.Joined)
        // The first renewal is timed from the credential that join or the rejoin stored.
        credential?.let { scheduleRenew(IntercomTokenPolicy.renewDelay(it.ttl)) }
        note("已进频道 uid=${myUid ?: "?"}")
    }

    override fun engineConnection(conn: IntercomConn, reason: IntercomConnReason) {
        // Connection events tagged EchoTest are dropped; outside the channel only FAILED matters,
        // and only to a running echo test.
        if (reason == IntercomConnReason.EchoTest) return
        if (!state.inChannel) {
            // 不在频道里:只可能是试音引擎的连接
            if (conn == IntercomConn.FAILED) {
                note("试音连接失败 原因=$reason")
                if (echoEngineOn) echoFail(IntercomEchoFailure.Sdk(reason.sdkCode ?: -1))
            }
            return
        }
        when (conn) {
            // CONNECTED finishes a pending join, or otherwise reports the connection as restored;
            // RECONNECTING reports it as lost.
            IntercomConn.CONNECTED ->
                if (state == IntercomState.Connecting) markJoined()
                else transition(IntercomEvent.ConnectionBack)
            IntercomConn.RECONNECTING -> transition(IntercomEvent.ConnectionLost)
            IntercomConn.FAILED -> handleConnectionFailed(reason)
            IntercomConn.CONNECTING, IntercomConn.DISCONNECTED -> Unit
        }
    }

    private fun handleConnectionFailed(r: IntercomConnReason) {
        note("连接失败 原因=$r")
        when (r) {
            IntercomConnReason.TokenExpired, IntercomConnReason.InvalidToken -> {
                // 凭证失效:重取一次凭证再进,只试一次
                val id = rideId
                // A token failure refetches and rejoins once per start; a second one, or one with
                // no ride, leaves at once.
                if (!rejoinTried && state.inChannel && id != null) {
                    rejoinTried = true
                    val g = gen
                    rejoinFetch = source.fetch(id, echo = false) { result ->
                        if (g != gen) return@fetch
                        when (result) {
                            is IntercomFetchResult.Ok -> {
                                // The callback checks the channel state and the service again,
                                // because either can change while the fetch is pending.
                                if (!state.inChannel) return@fetch
                                if (!foreground.isRunning) {
                                    note("凭证失效后重进:前台服务没在跑 → 不重进")
                                    leave(IntercomLeaveReason.Failed("手机系统没让对讲启动,点「重试」再开一次"))
                                    return@fetch
                                }
                                val cred = result.credential
                                credential = cred
                                credentialExpiresAtMs = clock.nowMs() + (cred.ttl * 1000).toLong()
                                // Rejoins with the new credential without preparing the engine
                                // again or clearing myUid.
                                val ret = engine.join(cred.token, cred.channel, cred.account)
                                note("凭证失效后重进 返回=$ret")
                                if (ret != 0) leave(IntercomLeaveReason.Failed("对讲断开了,请重试"))
                            }
                            is IntercomFetchResult.Failed -> {
                                val f = result.failure
                                // Unlike renewNow, a transient failure here also leaves instead of
                                // retrying.
                                if (f.isPermanent) leave(f.leaveReason)
                                else leave(IntercomLeaveReason.Failed(f.message))
                            }
                        }
                    }
                    return
                }
                leave(IntercomLeaveReason.Failed("对讲凭证失效,请重试"))
            }
            IntercomConnReason.Banned, IntercomConnReason.Rejected ->
                leave(IntercomLeaveReason.Failed("对讲被服务器断开,请重试"))
            else -> leave(IntercomLeaveReason.Failed("对讲连不上,请检查网络后重试"))
        }
    }

    /**
     * Skips our own uid and the echo uid, and binds the account at once if the engine already
     * knows it.
     */
    override fun engineRemoteJoined(uid: Long) {
        if (uid == myUid || uid == 4294967295L) return
        roster = roster.joined(uid)
        engine.account(uid)?.let { bind(uid, it) }
        note("有人进频道 uid=$uid 现在共 $headCount 人")
    }

    override fun engineRemoteLeft(uid: Long) {
        if (uid == 4294967295L) return
        // Refreshes the speaking sets so a peer who left no longer shows as speaking.
        roster = roster.left(uid)
        scheduleSpeakingRefresh()
        note("有人离开频道 uid=$uid 现在共 $headCount 人")
    }

    override fun engineAccount(uid: Long, account: String) {
        if (uid == myUid || uid == 4294967295L) return
        // The account can arrive before the remote-joined event, so the peer is added here first.
        if (roster.peers[uid] == null) roster = roster.joined(uid)
        bind(uid, account)
    }

    private fun bind(uid: Long, account: String) {
        roster = roster.bind(uid, account)
        // Applies a mute stored by account to the newly bound uid.
        if (roster.shouldMute(uid)) engine.setRemoteMuted(uid, true)
    }

    override fun engineVolumes(volumes: List<IntercomVolume>) {
        // The echo playback uid is filtered out, and the current time stamps the speaking windows.
        roster = roster.applyVolumes(volumes.filter { it.uid != 4294967295L }, clock.nowMs())
        scheduleSpeakingRefresh()
    }

    override fun engineTokenWillExpire() {
        // Subject to the 20-second throttle, unlike the forced expired case below.
        renewNow("SDK 回调:快到期")
    }

    override fun engineRequestToken() {
        renewNow("SDK 回调:已过期", force = true)
    }

    override fun engineError(code: Int) {
        note("SDK 错误码 $code")
        // SDK errors end only a running echo test; the channel session ignores them apart from the
        // log.
        if (echoEngineOn) echoFail(IntercomEchoFailure.Sdk(code))
    }

    override fun engineRemoteAudio(uid: Long, state: IntercomRemoteAudio) {
        // Only the echo playback uid matters here, and only while the echo test engine is on.
        if (!echoEngineOn || uid != 4294967295L) return
        when (state) {
            IntercomRemoteAudio.STARTING, IntercomRemoteAudio.DECODING -> {
                if (!echoPlaybackSeen) note("试音:回放流起来了($state)")
                echoPlaybackSeen = true
            }
            IntercomRemoteAudio.FAILED -> {
                note("试音:回放流失败(远端音频 failed)")
                // A failure after playback was already seen is only logged, and finishEcho still
                // counts the run as a success.
                if (!echoPlaybackSeen) echoFail(IntercomEchoFailure.NoPlayback)
            }
            IntercomRemoteAudio.STOPPED, IntercomRemoteAudio.FROZEN -> Unit
        }
    }

    override fun engineRoute(text: String) {
        note(text)
    }

    private fun snapshot(): IntercomUiState = IntercomUiState(
        state = state,
        rideId = rideId,
        myAccount = myAccount,
        micMuted = micMuted,
        roster = roster,
        speakingUids = speakingUids,
        meSpeaking = meSpeaking,
        echo = echo,
        lockedMessages = lockedMessages,
        micDeniedFor = micDeniedFor,
    )

    private fun publish() {
        _ui.value = snapshot()
    }
    private fun assignMicMuted(v: Boolean) {
        micMutedState = v
        publish()
    }

    companion object {
        /**
         * Both values are seconds, passed as Double to clock.schedule.
         */
        const val JOIN_TIMEOUT_SEC = 20.0
        const val SPEAKING_REFRESH_SEC = 0.4
    }
}
