/*
 * Takes over the Baidu navigation SDK's speech callback and plays both SDK lines and the app's own
 * lines through one main-thread queue. enqueue registers an id in ledger and waiting, then posts a
 * Line to pending. pump plays one Line at a time through CloudVoice, and ended or stuck frees it
 * and pulls the next. Trip notices and supply notices poll NoticeGate until there is a gap, then
 * are spoken or shown only as a banner. install must run before anything can speak, and tripReset
 * clears per-trip state at each trip boundary.
 */
package cn.galnevia.app.navi

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.navi.voice.CloudFallback
import cn.galnevia.app.navi.voice.CloudVoice
import cn.galnevia.app.navi.voice.NaviVoiceDiag
import cn.galnevia.app.navi.voice.NaviVoiceTally
import cn.galnevia.app.navi.voice.NoticeGate
import cn.galnevia.app.navi.voice.OwnLines
import cn.galnevia.app.navi.voice.TtsConfig
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.IBNTTSManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 导航语音:接管百度导航 SDK 的播报,并排队播 app 自己的提示(整段提示 / 沿途补给).
 * 所有排队和播放状态只在主线程读写.
 */
object NaviVoice {

    private const val TAG = "galnevia"

    /**
     * Each enqueue and each pump renews the NAVI focus with this watchdog, so focus is held only
     * while ledger.size > 0.
     */
    private const val FOCUS_WATCHDOG_MS = 8000L
    /**
     * Trip notice timing: the first check is 2 s after entering the nav page, then every 500 ms;
     * NoticeGate compares the waited time with the 20 s limit.
     */
    private const val NOTICE_FIRST_LOOK_MS = 2000L
    private const val NOTICE_STEP_MS = 500L
    private const val NOTICE_MAX_WAIT_MS = 20_000L
    /** 同一路线的整段提示 15 分钟内不重复 */
    private const val NOTICE_REPEAT_MS = 15 * 60_000L

    /**
     * Set once by install; a second install returns early because this is non-null.
     */
    private var tts: TextToSpeech? = null
    /**
     * Written from the TTS init callback, so it is volatile.
     */
    @Volatile var ready = false
        private set

    // 全局 id 序列 + 待播队列,主线程串行
    private val seq = AtomicLong(0)
    /**
     * ledger.size > 0 is the shared "busy" signal for the SDK state, the focus watchdog and both
     * notice gates; it counts queued lines as well as the one playing.
     */
    internal val ledger = UtteranceLedger { SpeechFocus.release(SpeechFocus.Holder.NAVI) }
    private val main = Handler(Looper.getMainLooper())
    private val pending = ArrayDeque<Line>()

    // 已入队但还没出队播放的句子 id:入队即登记,出队或被撤时移除
    private val waiting: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // 在线语音的系统 TTS 播放口
    private val systemPort = object : CloudVoice.SystemPort {
        // QUEUE_FLUSH makes each call replace whatever system TTS is saying; returns false without
        // speaking while system TTS isn't ready.
        override fun speak(text: String, id: String): Boolean =
            if (!ready) false else tts?.speak(text, TextToSpeech.QUEUE_FLUSH,
                Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f) }, id) == TextToSpeech.SUCCESS
        override fun stop() { runCatching { tts?.stop() } }
    }

    /** 在线合成/播放,首次用到时才建 */
    private val cloud: CloudVoice by lazy {
        // Lazy, so the first pump, systemEvent or tripReset creates it on the main thread.
        CloudVoice(CloudVoice.Main.of(main), systemPort, ::cloudFellBack)
    }

    /** app 自己的播报判定,排队、撤句和前提检查都回到这里 */
    internal val own = OwnLines(
        { SystemClock.elapsedRealtime() },
        { delayMs, work ->
            val r = Runnable { work() }
            // The returned lambda cancels exactly this Runnable, so OwnLines can cancel its own
            // delayed work without touching other callbacks.
            main.postDelayed(r, delayMs)
            val cancel: () -> Unit = { main.removeCallbacks(r) }
            cancel
        },
        { enqueue(it).orEmpty() },
        { waiting.contains(it) },
        ::unqueue,
        ::ownGate,
        { Log.i(TAG, "自己念:$it") },
    )
    /** 百度 SDK 送来的播报句数,每趟导航清零 */
    internal val sdkLines = AtomicInteger(0)
    /** 整段提示按 key 记最近一次说过的时刻 */
    private val noticeSaidAt = HashMap<String, Long>()

    /** 播报结果计数,定时上报 */
    private val tally = NaviVoiceTally()
    /**
     * Posted by tripReset so outcomes of lines still finishing after the reset get reported too.
     */
    private val tailFlush = Runnable { flushTally() }
    private val flushTick = object : Runnable {
        // Re-posts itself only while navigating, so the tick dies after the trip; navPageStarted
        // starts it again.
        override fun run() { flushTally(); if (NaviCompanion.navigating) main.postDelayed(this, NaviVoiceDiag.FLUSH_EVERY_MS) }
    }

    /** 等进导航页再说的整段提示;只在主线程读写 */
    private var tripNotice: Pair<String, String>? = null  // (text, key);null = 没有/已清
    /**
     * Non-null while a trip notice retry is posted; trySupply treats that as busy so the trip
     * notice goes first.
     */
    private var tripNoticeWork: Runnable? = null

    /** 沿途补给提示队列;只在主线程读写 */
    private val supplyQueue = ArrayDeque<Supply>()
    /**
     * Non-null while a trySupply is posted, which keeps queueSupplyNotice from scheduling a second
     * poller.
     */
    private var supplyWork: Runnable? = null

    /**
     * Reset by tripReset; limits the cloud fallback banner to once per trip.
     */
    private var cloudBannerShown = false

    /**
     * 0, 1 or 2 from applyVoiceMode; ownGate reads the SDK voice mode for this same value.
     */
    @Volatile private var voiceVehicle = 0

    /** 显示提示横条的界面,可为空 */
    @Volatile var banner: BannerPort? = null

    /**
     * 一句话卡住的超时预算:在线超时 + 每字 350 毫秒 + 8 秒余量,封顶 60 秒.
     */
    private fun stuckBudgetMs(text: String): Long =
        (TtsConfig.snap.timeoutMs.toLong() + text.length * 350L + 8_000L).coerceAtMost(60_000L)

    /**
     * Order matters: focus and config are set up first, then the system TTS starts asynchronously.
     * The SDK callback is registered right away, so SDK lines can be accepted before system TTS is
     * ready when an online voice is configured.
     */
    fun install(ctx: Context) {
        if (tts != null) return
        SpeechFocus.install(ctx)
        TtsConfig.init(ctx)
        tts = TextToSpeech(ctx.applicationContext) { status ->
            val lang = if (status == TextToSpeech.SUCCESS) {
                // If the callback ran before tts was assigned, the elvis yields LANG_NOT_SUPPORTED
                // and ready stays false.
                tts?.setLanguage(Locale.CHINA) ?: TextToSpeech.LANG_NOT_SUPPORTED
            } else TextToSpeech.LANG_NOT_SUPPORTED
            if (status == TextToSpeech.SUCCESS) {
                tts?.setAudioAttributes(SpeechFocus.ATTRS)
                // 播放进度按 id 转给在线语音
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // Only onStart reports ended = false; done, both error forms and stop all
                    // report ended = true to the online voice.
                    override fun onStart(id: String?) = systemEvent(id, ended = false)
                    override fun onDone(id: String?) = systemEvent(id, ended = true)
                    @Suppress("DEPRECATION") override fun onError(id: String?) = systemEvent(id, ended = true)
                    override fun onError(id: String?, errorCode: Int) = systemEvent(id, ended = true)
                    override fun onStop(id: String?, interrupted: Boolean) = systemEvent(id, ended = true)
                })
            }
            // 缺中文语音包时不算就绪
            ready = status == TextToSpeech.SUCCESS && lang >= TextToSpeech.LANG_AVAILABLE
            if (status == TextToSpeech.SUCCESS && !ready) {
                Log.e(TAG, "导航语音:系统 TTS 没有中文语音包(code=$lang),只有在线声音能播报(在线取不到的那一句没声)")
            }
            Log.i(TAG, "导航语音(系统 TTS)就绪=$ready")
        }

        // 百度 SDK 的播报交给这里排队播放
        BaiduNaviManagerFactory.getTTSManager().initTTS(object : IBNTTSManager.IBNOuterTTSPlayerCallback() {
            // Returns 0 when speech is unavailable or the text is blank, and 1 otherwise,
            // including lines dropped by cleaning or by own.sdkLine.
            override fun playTTSText(text: String?, tag: String?, preempt: Int, extra: String?): Int {
                if (!canSpeak()) return 0
                if (text.isNullOrBlank()) return 0
                // Counted even when cleaning later drops the line, so any SDK activity opens the
                // notice gates.
                sdkLines.incrementAndGet()
                val line = NaviSpeech.clean(text) ?: return 1  // 净化后为空:当作已播
                if (!own.sdkLine(line)) return 1
                // Only lines that own.sdkLine accepts become the text reported by getCurTTSSpeech.
                lastText = line
                // preempt == 1:打断当前并清掉排队
                enqueue(line, flush = preempt == 1)
                return 1
            }
            // Stop and pause both fully stop and clear the queue; there is no resume path.
            override fun stopTTS() = stopSpeaking()
            override fun pauseTTS() = stopSpeaking()
            override fun hasInitialized(): Boolean = canSpeak()
            // 0 = 未初始化,1 = 空闲,2 = 正在说
            override fun getTTSState(): Int = when {
                !canSpeak() -> 0
                // Because queued lines count in ledger, the SDK sees "speaking" while anything is
                // still waiting, not only while audio plays.
                ledger.size > 0 -> 2
                tts?.isSpeaking == true -> 2
                else -> 1
            }
            override fun getCurTTSSpeech(): String? = lastText
        })
        applyVoiceMode(null)
    }

    /**
     * True if system TTS has a Chinese voice or an online voice is configured.
     */
    internal fun canSpeak(): Boolean = ready || TtsConfig.effectiveVoice != null

    /** 系统 TTS 播放进度:转到主线程交给在线语音 */
    internal fun systemEvent(id: String?, ended: Boolean) {
        id ?: return
        // The progress listener runs on the TTS thread, so the event is moved to main before
        // CloudVoice sees it.
        main.post { cloud.systemEvent(id, ended) }
    }

    /** 最后一次收到的净化后 SDK 文本 */
    @Volatile private var lastText: String = ""

    /** 按车型设置百度的播报模式;null 时用 0 */
    fun applyVoiceMode(vehicle: NaviVehicle?) {
        val vehicleConst = when (vehicle) {
            null -> 0
            NaviVehicle.CAR -> 1
            NaviVehicle.MOTO -> 2
        }
        voiceVehicle = vehicleConst
        // Exceptions from the SDK setting call are swallowed; voiceVehicle is already updated
        // either way.
        runCatching {
            BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setVoiceMode(0, vehicleConst)
        }
    }

    /** 播报用的地点文字:`<名> 到 <下一处>`;下一处为空或与名相同时只说名 */
    fun placeText(name: String, next: String?): String {
        // For example, (" A ", "B") gives "A 到 B", (" A ", "A ") gives "A", and a blank name gives
        // "下一段".
        val short = name.trim()
        if (short.isEmpty()) return "下一段"
        val direction = next?.trim().orEmpty()
        if (direction.isEmpty()) return short
        if (direction == short) return short
        return "$short 到 $direction"
    }

    /** 换段播报的文字 */
    fun relayText(name: String, next: String?, road: RoadType, vehicleChanged: Boolean, engineIsMoto: Boolean): String {
        // Non-express roads always say "走地面"; an express road with the same vehicle and a moto
        // engine says "继续走地面".
        val verdict = if (road == RoadType.EXPRESS) {
            if (relayGoesExpress(road, vehicleChanged, engineIsMoto)) "走高速" else "继续走地面"
        } else "走地面"
        return "现在开始 ${placeText(name, next)} 路段,$verdict"
    }

    /** 高速路段,且换了车型或不是摩托时,才说"走高速" */
    fun relayGoesExpress(road: RoadType, vehicleChanged: Boolean, engineIsMoto: Boolean): Boolean =
        road == RoadType.EXPRESS && (vehicleChanged || !engineIsMoto)

    /**
     * 找终点名等于 switchName 的唯一一段,返回它下一段的终点名;
     * 找不到、不唯一、没有下一段或下一段终点为空/同名时返回 null.
     */
    fun nextLegEnd(switchName: String?, legs: List<NavLeg>): String? {
        val key = switchName?.trim().orEmpty()
        if (key.isEmpty()) return null
        // singleOrNull yields null on zero or several matches. With leg ends [A, B, C], "B"
        // matches index 1 and gives "C", while "C" has no next leg, so it becomes "" and then
        // null.
        val next = legs.indices.filter { legs[it].to?.trim() == key }.singleOrNull()
            ?.let { legs.getOrNull(it + 1) }?.to?.trim().orEmpty()
        // If the next end equals the switch name, the result is null, so the caller never
        // announces "X 到 X".
        return next.ifEmpty { null }.takeIf { it != key }
    }

    /** 排队说一句;语音没就绪时只记日志 */
    fun say(text: String) {
        if (enqueue(text) == null) {
            Log.w(TAG, "导航语音未就绪,这句没播出去(${text.length}字)")
        }
    }

    /**
     * 入队一句播报.
     *
     * @param flush true = 先停掉当前句并清空排队
     * @param onBegin 这句真正开始出声时的回调
     * @return 本句 id;null = 语音不可用,没有入队
     */
    private fun enqueue(text: String, flush: Boolean = false, onBegin: (() -> Unit)? = null): String? {
        // The id is returned synchronously, but the Line reaches pending only when the post runs.
        // Registering in waiting now lets unqueue cancel the line even before that.
        if (!canSpeak()) return null
        val id = "navi-${seq.incrementAndGet()}"
        // started comes before acquire so the watchdog lambda already sees ledger.size > 0.
        ledger.started(id)
        SpeechFocus.acquire(SpeechFocus.Holder.NAVI, FOCUS_WATCHDOG_MS) { ledger.size > 0 }
        waiting.add(id)
        main.post {
            // The flush runs on main just before the add, so the new line ends up alone in the
            // queue.
            if (flush) { stopCurrent(); dropQueued() }
            pending.addLast(Line(id, text, onBegin))
            pump()
        }
        return id
    }

    /** 排队中的一句 */
    private class Line(val id: String, val text: String, val onBegin: (() -> Unit)?) {
        /** 这句已开始出声 */
        var started: Boolean = false
    }

    // 正在播的那句及其超时守卫
    private var speaking: Line? = null
    private var stuckGuard: Runnable? = null

    /** 没在播时取下一句播放;主线程 */
    private fun pump() {
        // Loops only to skip revoked lines; at most one line starts per call.
        while (speaking == null) {
            val next = pending.removeFirstOrNull() ?: return
            // 已被撤掉的句子跳过
            if (!waiting.remove(next.id)) continue
            speaking = next
            // Re-acquiring renews the focus watchdog for each line that actually starts.
            SpeechFocus.acquire(SpeechFocus.Holder.NAVI, FOCUS_WATCHDOG_MS) { ledger.size > 0 }
            val guard = Runnable { stuck(next) }
            stuckGuard = guard
            // Example budget with a 5000 ms online timeout: 20 characters give 5000 + 7000 + 8000
            // = 20000 ms; 135 characters would give 60250 ms, capped to 60000.
            main.postDelayed(guard, stuckBudgetMs(next.text))
            cloud.speak(next.text, {
                // The identity check keeps a line that was already stopped or timed out from
                // firing onBegin.
                if (speaking === next) { next.started = true; next.onBegin?.invoke() }
            }) { spoken, reason ->
                main.post { ended(next, spoken, reason) }
            }
            return
        }
    }

    /** 一句播完:记结果,放下一句 */
    private fun ended(l: Line, spoken: Boolean, reason: DiagReason?) {
        // Late completions for a line already stopped or timed out are ignored, so they can't end
        // the current line.
        if (speaking !== l) return
        tally.add(NaviVoiceDiag.outcome(spoken, reason, l.started))
        stuckGuard?.let { main.removeCallbacks(it) }; stuckGuard = null
        speaking = null
        ledger.ended(l.id)
        pump()
    }

    /** 一句超过预算还没结束:强停并放下一句 */
    private fun stuck(l: Line) {
        stuckGuard = null
        if (speaking !== l) return
        Log.w(TAG, "导航语音:一句话超时没结束(${l.text.length}字),跳过")
        // A timeout is recorded as not spoken with no reason, keeping whether it had started.
        tally.add(NaviVoiceDiag.outcome(false, null, l.started))
        cloud.stop()
        speaking = null
        ledger.ended(l.id)
        pump()
    }

    /** 停掉正在播的那句 */
    private fun stopCurrent() {
        // The guard is cancelled even when nothing is playing, so a stale guard can't fire later.
        stuckGuard?.let { main.removeCallbacks(it) }; stuckGuard = null
        val cur = speaking ?: return
        speaking = null
        cloud.stop()
        ledger.ended(cur.id)
    }

    /** 清掉所有排队的句子,返回清掉的句数 */
    private fun dropQueued(): Int {
        var n = 0
        while (true) {
            val l = pending.removeFirstOrNull() ?: break
            // Lines already revoked through unqueue are discarded without ending their id again or
            // being counted.
            if (waiting.remove(l.id)) { ledger.ended(l.id); n++ }
        }
        return n
    }

    /** 撤掉一句还没播的句子 */
    private fun unqueue(id: String) {
        if (!waiting.remove(id)) return
        ledger.ended(id)
        // Removal from pending is deferred to main; until then pump already skips the line because
        // its id left waiting.
        main.post { pending.removeAll { it.id == id } }
    }

    /** 全停:清账、停系统 TTS、清空排队并停掉当前句 */
    fun stopSpeaking() {
        // Clearing waiting first means lines still in pending can never start, even before the
        // posted clear runs.
        waiting.clear()
        ledger.clear()
        runCatching { tts?.stop() }
        main.post { pending.clear(); stopCurrent() }
    }

    internal val sdkVehicle: Int
        get() = voiceVehicle

    /**
     * app 自己出声的前提:语音就绪、在导航中、百度播报模式不是静音/仅提示音.
     * 返回不能出声的原因;null = 可以.
     */
    private fun ownGate(): String? {
        if (!canSpeak()) return "导航语音没就绪"
        if (!NaviCompanion.navigating) return "不在导航中"
        // A thrown exception or a null mode both turn into the "can't read mode" reason, which
        // blocks own speech.
        val mode = runCatching {
            BaiduNaviManagerFactory.getProfessionalNaviSettingManager().getVoiceMode(voiceVehicle)
        }.getOrNull() ?: return "读不到百度播报模式"
        return if (mode != 2 && mode != 3) null
        else "百度播报模式是静音 / 仅提示音($mode)"
    }

    fun yawStarted() = own.yawStarted()

    fun appDidEnterBackground() = own.appBackground()

    /** 一趟导航开始或结束:清掉上一趟的状态和排队 */
    fun tripReset() {
        own.tripReset()
        sdkLines.set(0)
        main.post {
            cloud.resetBreaker()
            flushTally()
            main.removeCallbacks(tailFlush)
            main.postDelayed(tailFlush, NaviVoiceDiag.TAIL_FLUSH_MS)
            tripNotice = null
            tripNoticeWork?.let { main.removeCallbacks(it) }
            tripNoticeWork = null
            cloudBannerShown = false
            supplyQueue.clear()
            supplyWork?.let { main.removeCallbacks(it) }
            supplyWork = null
            val dropped = dropQueued()
            if (dropped > 0) {
                Log.i(TAG, "导航一趟开始 / 结束:清掉排着的导航句 $dropped 句")
            }
        }
    }

    /** 路线的 key:终点坐标保留 4 位小数;无终点为空串 */
    fun tripKey(end: AiPlanPt?): String =
        end?.let { String.format(Locale.US, "%.4f,%.4f", it.lat, it.lon) } ?: ""

    /** 备好一条整段提示,等进导航页后再说;同一路线 15 分钟内说过的不再说 */
    fun armTripNotice(text: String?, key: String) {
        // The repeat key joins route and text, so different text on the same route still plays. A
        // line said 10 minutes ago is dropped; after 16 minutes it is armed again. Blank text
        // clears any armed notice.
        main.post {
            val t = text?.trim().orEmpty()
            if (t.isEmpty()) {
                tripNotice = null
                return@post
            }
            val k = "$key|$t"
            val saidAt = noticeSaidAt[k]
            if (saidAt != null && SystemClock.elapsedRealtime() - saidAt < NOTICE_REPEAT_MS) {
                Log.i(TAG, "整段提示:15 分钟内同一路线说过,不再说")
                tripNotice = null
                return@post
            }
            tripNotice = t to k
        }
    }

    private fun flushTally() {
        // Nothing is reported when no outcome was recorded since the last flush.
        if (tally.isEmpty) return
        NaviVoiceDiag.report(tally.drain())
    }

    /** 进了导航页:开始定时上报,并安排备好的整段提示 */
    fun navPageStarted() {
        main.post {
            main.removeCallbacks(flushTick)
            main.postDelayed(flushTick, NaviVoiceDiag.FLUSH_EVERY_MS)
            // The notice is consumed here, so entering the nav page again doesn't schedule it
            // twice.
            val n = tripNotice ?: return@post
            tripNotice = null
            scheduleTripNotice(n, 0L, first = true)
        }
    }

    private fun scheduleTripNotice(n: Pair<String, String>, waited: Long, first: Boolean = false) {
        // waited grows by one step per attempt: the first check sees 2000 ms, then 2500, 3000, and
        // so on.
        val step = if (first) NOTICE_FIRST_LOOK_MS else NOTICE_STEP_MS
        val work = Runnable { tryTripNotice(n, waited + step) }
        tripNoticeWork = work
        main.postDelayed(work, step)
    }

    /** 空档时说整段提示;等太久或不能出声时只显示横条 */
    private fun tryTripNotice(n: Pair<String, String>, waited: Long) {
        tripNoticeWork = null
        if (!NaviCompanion.navigating) return
        // A trip notice waits while anything is queued or speaking, before the SDK's first line,
        // or while a banner is up.
        val busy = ledger.size > 0 || sdkLines.get() == 0 || banner?.showing == true
        val text = n.first
        val blocked = ownGate()
        when (NoticeGate.decide(busy, waited, NOTICE_MAX_WAIT_MS, blocked != null, banner?.showing == true)) {
            NoticeGate.Step.WAIT -> scheduleTripNotice(n, waited)
            NoticeGate.Step.BANNER_ONLY -> {
                // The time is stamped in both non-wait branches, so the 15-minute repeat rule
                // applies whether the notice was spoken or only shown.
                noticeSaidAt[n.second] = SystemClock.elapsedRealtime()
                Log.i(TAG, "整段提示:$blocked,只出字")
                banner?.show(text)
            }
            NoticeGate.Step.SPEAK -> {
                noticeSaidAt[n.second] = SystemClock.elapsedRealtime()
                Log.i(TAG, "整段提示排上(等了 ${waited / 1000} 秒)")
                enqueue(text) {
                    // The banner appears when speech begins, unless another banner is already
                    // showing.
                    if (banner?.showing != true) banner?.show(text)
                }
            }
        }
    }

    /** 沿途补给提示入队;只在导航中收 */
    fun queueSupplyNotice(text: String, badge: SupplyBadge) {
        val t = text.trim()
        if (t.isEmpty()) return
        main.post {
            // Notices that arrive outside navigation are dropped rather than kept for later.
            if (NaviCompanion.navigating) {
                supplyQueue.addLast(Supply(t, badge, SystemClock.elapsedRealtime()))
                if (supplyWork == null) scheduleSupply()
            }
        }
    }

    private fun scheduleSupply() {
        val work = Runnable { trySupply() }
        supplyWork = work
        main.postDelayed(work, NOTICE_STEP_MS)
    }

    /** 空档时说队头的补给提示;等太久或不能出声时只显示横条 */
    private fun trySupply() {
        supplyWork = null
        if (!NaviCompanion.navigating) {
            supplyQueue.clear()
            return
        }
        val supply = supplyQueue.firstOrNull() ?: return
        // Waited time counts from when the notice was queued, not from polling steps as in the
        // trip notice.
        val waited = SystemClock.elapsedRealtime() - supply.at
        // A pending or armed trip notice also counts as busy, so supply notices never jump ahead
        // of it.
        val busy = tripNotice != null || tripNoticeWork != null || ledger.size > 0 ||
            sdkLines.get() == 0 || banner?.showing == true
        val blocked = ownGate()
        when (NoticeGate.decide(busy, waited, NOTICE_MAX_WAIT_MS, blocked != null, banner?.showing == true)) {
            NoticeGate.Step.WAIT -> {
                scheduleSupply()
                return
            }
            NoticeGate.Step.BANNER_ONLY -> {
                supplyQueue.removeFirst()
                Log.i(TAG, "沿途补给:$blocked,只出字")
                banner?.showSupply(supply.text, supply.badge)
            }
            NoticeGate.Step.SPEAK -> {
                supplyQueue.removeFirst()
                Log.i(TAG, "沿途补给排上(等了 ${waited / 1000} 秒)")
                enqueue(supply.text) {
                    if (banner?.showing != true) banner?.showSupply(supply.text, supply.badge)
                }
            }
        }
        // At most one supply notice is handled per tick; the next is looked at 500 ms later.
        if (supplyQueue.isNotEmpty()) scheduleSupply()
    }

    /** 在线语音改用系统语音:每趟导航最多提示一次,横条正在显示时稍后再提示 */
    private fun cloudFellBack(r: CloudFallback.Reason) {
        Log.i(TAG, "在线语音这一句改用系统语音(${r.name})")
        // The flag is set even when the delayed banner is later skipped, so a trip gets at most
        // one attempt.
        if (!NaviCompanion.navigating || cloudBannerShown) return
        cloudBannerShown = true
        if (banner?.showing == true) {
            // While another banner is showing, the fallback banner waits 6 s and shows only if
            // navigation continues and the screen is free.
            main.postDelayed({
                if (NaviCompanion.navigating && banner?.showing != true) {
                    banner?.show(r.banner)
                }
            }, 6_000L)
            return
        }
        banner?.show(r.banner)
    }

    /** 想用在线语音但它暂时不可用时给出的提示;否则 null */
    fun degradedNotice(): String? =
        if (TtsConfig.wantedVoice != null && !TtsConfig.snap.on) {
            "在线语音暂时不可用,本次用系统语音播报(不影响指路)"
        } else null

    interface BannerPort {
        val showing: Boolean
        fun show(text: String)
        /**
         * By default the badge is ignored and the text goes through show.
         */
        fun showSupply(text: String, badge: SupplyBadge) = show(text)
    }

    /**
     * at is an elapsedRealtime stamp, used by trySupply to measure the wait.
     */
    private data class Supply(val text: String, val badge: SupplyBadge, val at: Long)
}
