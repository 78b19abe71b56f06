/*
 * Speaks one sentence at a time, preferring online synthesized audio and falling back to the
 * system speech engine for a single chunk or for the rest of the sentence. speak() splits the text
 * into cached or missing parts, checks the breaker, then starts one IO coroutine per missing part.
 * Each result is posted back through Main into fetched(), which feeds the breaker and may advance
 * playNext(). playNext() asks PartPlan what to do next: play a part with MediaPlayer, arm a
 * timeout, or hand text to the system engine, whose start and end events return through
 * systemEvent(). Only the utterance held in cur may act, so every callback first checks that its
 * utterance is still current.
 */
package cn.galnevia.app.navi.voice

import android.media.MediaPlayer
import android.os.Handler
import android.os.SystemClock
import android.util.Log

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.TtsReq
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.navi.SpeechFocus

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The defaults read SystemClock, NetworkState, TtsConfig and fetchLive, and each can be replaced.
 * onFellBack is called with the CloudFallback reason whenever a reason is known at fallback time,
 * including for results of a sentence that already went fully to the system engine.
 */
@Suppress("LongParameterList")
class CloudVoice(
    private val main: Main,
    private val system: SystemPort,
    private val onFellBack: (CloudFallback.Reason) -> Unit,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val restoredAt: () -> Long = { NetworkState.restoredAt },
    private val voice: () -> TtsConfig.Voice? = { TtsConfig.effectiveVoice },
    private val fetchRaw: suspend (voiceId: String, text: String) -> Fetched = { voiceId, text -> fetchLive(voiceId, text) },
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    private val warn: (String) -> Unit = { Log.w(TAG, it) },
) {
    // 系统语音引擎:交出一句并带上 id,之后的开始 / 结束事件由 systemEvent 报回来
    interface SystemPort {
        /**
         * A false return means the engine did not accept the text. The id is "sys-N" and must be
         * echoed back to systemEvent, or the utterance never advances.
         */
        fun speak(text: String, id: String): Boolean
        fun stop()
    }

    // 主线程调度:真实现包一个 Handler
    interface Main {
        fun post(r: Runnable)
        fun postDelayed(r: Runnable, ms: Long)
        fun removeCallbacks(r: Runnable)

        companion object {
            // Each method forwards to the same method on the Handler, so posted work runs on that
            // Handler's thread.
            fun of(h: Handler): Main = object : Main {
                override fun post(r: Runnable) {
                    h.post(r)
                }

                override fun postDelayed(r: Runnable, ms: Long) {
                    h.postDelayed(r, ms)
                }

                override fun removeCallbacks(r: Runnable) {
                    h.removeCallbacks(r)
                }
            }
        }
    }

    // 一次在线请求的结果
    class Fetched(val status: Int, val bytes: ByteArray?, val err: Throwable?, val code: String? = null)

    // 正在播的这一句:声线和分享开关在开播这一刻定下
    private class Utterance(
        val text: String,
        val onStart: () -> Unit,
        val onDone: (Boolean, DiagReason?) -> Unit,
    ) {
        /**
         * Stays empty when no online voice exists, because that path never fetches.
         */
        var voiceId = ""
        var share = true
        var parts: List<TtsPart> = emptyList()
        /**
         * Index of the part playing or awaited. It equals parts.size once the last part has
         * completed, which PartPlan.next reads as finished.
         */
        var idx = 0
        var player: MediaPlayer? = null
        var file: File? = null
        /**
         * True only when the playing file is a temp copy, so releasePlayer deletes it.
         */
        var deleteAfter = false
        var started = false
        /**
         * Once set, fetched() and playNext() ignore all further online progress for this sentence.
         */
        var wholeSystem = false
        /**
         * The system engine is speaking for this utterance. fetched() and timeouts must not
         * advance meanwhile, and stop() must also stop the engine.
         */
        var viaSystem = false
        var sysId: String? = null
        /**
         * Decides whether the end event finishes the sentence or moves on to the next part.
         */
        var sysWhole = false
        /**
         * The pending timeout from armWait. It is cancelled before every new decision so an old
         * deadline cannot fire into a later part.
         */
        var wait: Runnable? = null
        var fallback: DiagReason? = null
    }

    // The only utterance allowed to act. Callbacks holding any other instance are ignored.
    private var cur: Utterance? = null
    private var sysSeq = 0L
    private val breaker = CloudBreaker()
    // SupervisorJob keeps one failed fetch from cancelling the others. Dispatchers.IO runs the
    // network call and the file writes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 新一趟导航开始时解除熔断
    fun resetBreaker() {
        // Logs only when reset reports true.
        if (breaker.reset(clock(), restoredAt())) log("新一趟导航开始,在线语音熔断解除")
    }

    // issuedAt is passed so the breaker can judge a late failure as STALE.
    private fun trip(issuedAt: Long, cause: String) {
        val what = breaker.trip(issuedAt, clock(), restoredAt())
        val msg = when (what) {
            CloudBreaker.Trip.STALE -> "旧请求失败了,不熔断($cause;" +
                "它发出之后系统报过网络恢复 / 新一趟开始过 / 别的请求准时拿到了音频)"
            CloudBreaker.Trip.OPENED -> "在线语音熔断打开($cause):90 秒内没缓存的句子直接用系统语音," +
                "后台探一句,准时拿到音频就解除"
            CloudBreaker.Trip.EXTENDED -> "在线语音熔断延长($cause)"
        }
        log(msg)
    }

    // Runs the stop-build-fetch-play sequence described above. onDone receives whether anything
    // started sounding and the first fallback diagnostic.
    fun speak(text: String, onStart: () -> Unit, onDone: (Boolean, DiagReason?) -> Unit) {
        // Releases the previous player, timer and temp files and stops system speech before cur is
        // replaced.
        stop()
        val utt = Utterance(text, onStart, onDone)
        cur = utt
        val snap = TtsConfig.snap
        val v = voice()
        if (v == null) { // 没有在线声线:整句直接用系统语音
            speakSystemText(utt, text, whole = true, reason = null, diag = null)
            return
        }
        utt.voiceId = v.id
        utt.share = snap.share
        // The key combines voice id, snapshot version and chunk text. A different voice or version
        // therefore misses older cache entries.
        utt.parts = TtsText.chunks(TtsText.canonical(text)).map { t -> TtsPart(t, CloudVoiceCache.key(v.id, snap.ver, t)) }
        // 分享开着时先查缓存,已缓存的段不用再请求
        if (snap.share) utt.parts.forEach { it.file = CloudVoiceCache.cached(it.key) }
        val missing = utt.parts.filter { it.file == null }
        if (missing.isNotEmpty()) {
            // The breaker is consulted only when something must be fetched. A fully cached
            // sentence plays online even while the breaker is open.
            val now = clock()
            // 熔断开着时整句直接用系统语音,后台最多探一句
            if (breaker.isOpen(now, restoredAt())) {
                log("在线语音熔断中(断网 / 超时后 90 秒内),这句直接用系统语音")
                speakSystemText(utt, text, whole = true, reason = null, diag = DiagReason.BREAKER)
                // The probe's result feeds the breaker. Because wholeSystem is already set, its
                // audio is not played: a temp file is deleted, and a shared file stays in the
                // cache for a later sentence.
                if (breaker.takeProbe()) {
                    val probe = missing.first()
                    log("熔断中后台探一句(${probe.text.codePointCount(0, probe.text.length)} 字)")
                    fetch(utt, probe, isProbe = true)
                }
                return
            } else if (breaker.settle(now, restoredAt())) {
                log("在线语音熔断解除(到 90 秒 / 系统报网络恢复)")
            }
        }
        if (utt.parts.size > 1) log("长句切成 ${utt.parts.size} 段(各 ${utt.parts.map { it.text.codePointCount(0, it.text.length) }} 字),缓存里有 ${utt.parts.size - missing.size} 段")
        // 没缓存的段全部并发取回
        missing.forEach { fetch(utt, it) }
        playNext(utt)
    }

    // 后台取一段音频,结果回主线程处理
    private fun fetch(utt: Utterance, part: TtsPart, isProbe: Boolean = false) {
        // Share is captured now, so the storage choice matches the sentence even if settings
        // change mid-request.
        val share = utt.share
        val issuedAt = clock()
        part.issuedAt = issuedAt
        scope.launch {
            val r = fetchRaw(utt.voiceId, part.text)
            val doneAt = clock()
            // A 200 with a null or empty body counts as failure.
            val ok = r.status == 200 && r.bytes != null && r.bytes.isNotEmpty()
            val file = when {
                !ok -> null
                share -> CloudVoiceCache.store(r.bytes!!, part.key)
                else -> CloudVoiceCache.temp(r.bytes!!)
            }
            val miss = CloudFallback.reason(r.status, r.err)
            // On success diag is DECODE. It only reaches part.failed if the stored file comes back
            // null.
            val diag = if (ok) DiagReason.DECODE else NaviVoiceDiag.fallback(r.status, r.code, r.err)
            // Results are applied on the Main thread, so cur and Utterance fields are not written
            // from IO threads.
            main.post { fetched(utt, part, issuedAt, doneAt, ok, isProbe, file, miss, diag) }
        }
    }

    private fun fetched(
        utt: Utterance,
        part: TtsPart,
        issued: Long,
        doneAt: Long,
        ok: Boolean,
        isProbe: Boolean,
        file: File?,
        miss: CloudFallback.Reason?,
        diag: DiagReason?,
    ) {
        if (isProbe) breaker.probeDone()
        // 结果先喂熔断器
        val wallMs = doneAt - issued
        // For example, a request issued at 1000 and done at 4500 took 3500 ms, which is compared
        // against the current timeoutMs.
        if (breaker.result(ok, wallMs, TtsConfig.snap.timeoutMs.toLong(), clock(), restoredAt())) {
            log("在线语音熔断解除(请求 ${wallMs} ms 准时拿到音频),下一句起照常用在线声音")
        }
        // Connection failures trip the breaker whether or not this sentence is still current.
        if (miss == CloudFallback.Reason.NETWORK) trip(issued, "连接失败")
        if (cur != utt || utt.wholeSystem) {
            // 这句已换掉或整句改用系统语音:结果不用了,临时文件删掉
            if (file != null && !utt.share) file.delete()
            // The reason is still reported even though this sentence no longer uses the result.
            if (utt.wholeSystem && miss != null) onFellBack(miss)
            return
        }
        if (file != null) {
            part.file = file
            // A temp part is deleted after playback or by TtsTemps.drop, while shared files remain
            // cached.
            part.temp = !utt.share
        } else {
            part.failed = diag
            part.failedNetwork = miss == CloudFallback.Reason.NETWORK
            part.why = miss
        }
        // 只有停在这段等音频时才推进:卡在更前面那段,后续段就绪也不越过它
        if (utt.idx < utt.parts.size && utt.parts[utt.idx] === part && utt.player == null && !utt.viaSystem) playNext(utt)
    }

    // 按 PartPlan 的裁决推进到下一步
    private fun playNext(utt: Utterance) {
        if (cur != utt || utt.wholeSystem) return // 这句已换掉或整句改用系统语音
        // The old timeout is dropped before choosing, so at most one wait is armed at a time.
        utt.wait?.let { main.removeCallbacks(it) }; utt.wait = null
        when (val a = PartPlan.next(utt.parts, utt.idx)) {
            is PartStep.Finish -> finish(utt)
            is PartStep.Refetch -> {}
            is PartStep.SystemPart -> speakSystemText(utt, utt.parts[a.i].text, false, reason = utt.parts[a.i].why, diag = a.diag)
            is PartStep.SystemRest -> speakSystemText(utt, remainder(utt), whole = true, reason = utt.parts[a.from].why, diag = a.diag)
            is PartStep.PlayOnline -> {
                val part = utt.parts[a.i]
                if (!playPart(utt, part)) {
                    // 这一段放不出来:删掉它的缓存,由 PartPlan 决定重取还是改用系统语音
                    CloudVoiceCache.remove(part.key)
                    part.file = null
                    // The flag tells PartPlan whether the sentence has only this one part.
                    when (val f = PartPlan.afterPlayFailure(part, a.i, utt.parts.size == 1)) {
                        is PartStep.Refetch -> {
                            // Records on the part that it has already been refetched once.
                            part.refetched = true
                            fetch(utt, part)
                            armWait(utt, part)
                        }
                        is PartStep.SystemRest -> speakSystemText(utt, remainder(utt), whole = true, reason = null, diag = f.diag)
                        is PartStep.SystemPart -> speakSystemText(utt, part.text, whole = false, reason = null, diag = f.diag)
                        else -> {}
                    }
                }
            }
            is PartStep.Wait -> armWait(utt, utt.parts[a.i])
        }
    }

    // 等这一段的音频,超时后改用系统语音
    private fun armWait(utt: Utterance, part: TtsPart) {
        val r = Runnable {
            // The timer does nothing if the sentence changed, went fully to the system engine, or
            // moved past this part.
            if (cur != utt || utt.wholeSystem || utt.idx >= utt.parts.size || utt.parts[utt.idx] !== part) return@Runnable
            if (!part.ready && utt.player == null && !utt.viaSystem) {
                utt.wait = null
                // 只有 CloudFallback 认为该算的长度才触发熔断
                if (CloudFallback.deadlineTrips(part.text.codePointCount(0, part.text.length))) trip(part.issuedAt, "撞在线时限")
                when (val a = PartPlan.expired(utt.idx)) {
                    is PartStep.SystemRest -> speakSystemText(utt, utt.text, whole = true, reason = null, diag = a.diag)
                    is PartStep.SystemPart -> speakSystemText(utt, part.text, whole = false, reason = null, diag = a.diag)
                    else -> {}
                }
            }
        }
        utt.wait = r
        // The delay is read from the snapshot at arming time.
        main.postDelayed(r, TtsConfig.snap.timeoutMs.toLong())
    }

    // 从当前段起剩下的文本;还没播过任何一段时就是整句
    private fun remainder(utt: Utterance): String =
        if (utt.idx == 0) utt.text else utt.parts.drop(utt.idx).joinToString("") { it.text }

    // 这一段的解码播放:成功则由 utt 接管播放器
    private fun playPart(utt: Utterance, part: TtsPart): Boolean {
        // A part with no file cannot play, so the caller treats it as a play failure.
        val file = part.file ?: return false
        val mp = MediaPlayer()
        runCatching {
            mp.setAudioAttributes(SpeechFocus.ATTRS)
            mp.setDataSource(file.path)
            // MediaPlayer callbacks arrive after prepareAsync returns, so utt.player is already
            // set by then. The identity check drops players that were released or replaced.
            mp.setOnPreparedListener { p ->
                if (cur != utt || utt.player !== p) return@setOnPreparedListener
                // start() 失败也按播放失败处理,改用系统语音
                runCatching { p.start() }.onSuccess {
                    if (utt.parts.size > 1) log("第 ${utt.idx + 1}/${utt.parts.size} 段在线")
                    begin(utt)
                }.onFailure {
                    releasePlayer(utt)
                    CloudVoiceCache.remove(part.key) // 坏文件别留在缓存里
                    // With a single part the whole sentence goes to the system engine; otherwise
                    // only this part does, and online playback resumes after it.
                    speakSystemText(utt, part.text, whole = utt.parts.size == 1, reason = null, diag = DiagReason.DECODE)
                }
            }
            mp.setOnCompletionListener { p ->
                if (cur == utt && utt.player === p) {
                    releasePlayer(utt)
                    // After idx++, a part that is not ready yet leads to a wait.
                    utt.idx++
                    playNext(utt) // 下一段没音频就等,音频到了由 fetched 再推进
                }
            }
            mp.setOnErrorListener { p, w, e ->
                if (cur == utt && utt.player === p) {
                    warn("在线语音这一段放不出来(what=$w extra=$e),改用系统语音")
                    releasePlayer(utt)
                    CloudVoiceCache.remove(part.key) // 坏文件别留在缓存里
                    speakSystemText(utt, part.text, whole = utt.parts.size == 1, reason = null, diag = DiagReason.DECODE)
                }
                // Returning true marks the error handled, so the completion listener is not also
                // invoked.
                true
            }
            mp.prepareAsync() // 异步准备,不卡主线程
        }.onFailure {
            runCatching { mp.release() }
            // Only a temp file is deleted here; a shared cache file is left alone.
            if (part.temp) file.delete() // 准备前就失败:临时文件在这里删掉,分享的缓存文件不动
            return false
        }
        // The player is attached only after setup succeeded, which lets the listeners recognise
        // it.
        utt.player = mp
        utt.file = file
        utt.deleteAfter = part.temp // 只有临时文件播完要删
        return true
    }

    // onStart fires at most once per utterance, whichever path sounds first.
    private fun begin(utt: Utterance) {
        if (utt.started) return
        utt.started = true
        utt.onStart()
    }

    // cur is cleared before onDone, so the callback can call speak() without stop() touching this
    // utterance.
    private fun finish(utt: Utterance) {
        releasePlayer(utt)
        utt.wait?.let { main.removeCallbacks(it) }; utt.wait = null
        cur = null
        TtsTemps.drop(utt.parts) // 清掉这句剩下的临时文件
        utt.onDone(utt.started, utt.fallback)
    }

    private fun releasePlayer(utt: Utterance) {
        utt.player?.let { runCatching { it.release() } }
        utt.player = null
        // Deletion uses the flag captured at play time, not the part's current state.
        if (utt.deleteAfter) utt.file?.delete() // 临时文件播完即删,分享文件留在缓存里
        utt.file = null
        utt.deleteAfter = false
    }

    // fallback 只在本句首次降级时记,后续不覆盖
    private fun speakSystemText(
        utt: Utterance,
        text: String,
        whole: Boolean,
        reason: CloudFallback.Reason?,
        diag: DiagReason?,
    ) {
        utt.wait?.let { main.removeCallbacks(it) }; utt.wait = null
        utt.viaSystem = true
        if (whole) utt.wholeSystem = true
        // Only the first diagnostic is kept. Later fallbacks in the same sentence leave it
        // unchanged.
        if (diag != null && utt.fallback == null) utt.fallback = diag
        reason?.let { onFellBack(it) }
        if (utt.parts.size > 1) log(
            if (whole) "第 ${utt.idx + 1} 段起剩下的改用系统语音(${diag?.wire ?: "-"})"
            else "第 ${utt.idx + 1} 段改用系统语音(${diag?.wire ?: "-"}),之后接着放在线的",
        )
        // The counter makes each handoff's id unique within this instance, so events from an
        // earlier handoff are ignored.
        val id = "sys-${++sysSeq}"
        utt.sysId = id
        utt.sysWhole = whole
        if (!system.speak(text, id)) { // 系统语音没交出去:整句就此结束,分段就跳到下一段
            warn("系统语音交不出去,这一句没播出去(${text.length}字)")
            // A whole-sentence failure ends it with onDone. A single-part failure skips that part
            // and continues online.
            if (cur == utt) { if (whole) finish(utt) else { utt.viaSystem = false; utt.idx++; playNext(utt) } }
        }
    }

    // ended=false reports start of sound, and ended=true reports that the engine finished this id.
    fun systemEvent(id: String, ended: Boolean) {
        val utt = cur
        // Events for any other id, or arriving when no utterance is active, are dropped.
        if (utt == null || utt.sysId != id) return
        if (!ended) { // 系统语音开始发声
            begin(utt)
            return
        }
        utt.sysId = null
        utt.viaSystem = false
        if (utt.sysWhole) finish(utt) else { utt.idx++; playNext(utt) }
    }

    // 停掉当前这句;正在用系统语音时一并停掉系统语音
    fun stop() {
        // It does not call onDone. A stopped sentence reports nothing.
        val utt = cur ?: return
        cur = null
        utt.wait?.let { main.removeCallbacks(it) }; utt.wait = null
        releasePlayer(utt)
        TtsTemps.drop(utt.parts)
        if (utt.viaSystem) system.stop()
    }

    private companion object {
        const val TAG = "galnevia"

        // 在线请求:非 200 时从错误体里取诊断码,出错按状态 0 返回,取消照常抛出
        suspend fun fetchLive(voice: String, text: String): Fetched = try {
            val resp = Api.service.tts(TtsReq(voice, text))
            if (resp.code() == 200) {
                // A null body becomes null bytes, which fetch() counts as failure.
                Fetched(200, resp.body()?.bytes(), null)
            } else {
                val code = resp.code()
                val body = resp.errorBody()?.use { runCatching { it.string() }.getOrNull() }
                // The diagnostic code comes from the error body text, and is null when that body
                // is absent or unreadable.
                Fetched(code, null, null, NaviVoiceDiag.code(body))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still works, and is not turned
            // into status 0.
            throw e
        } catch (e: Throwable) {
            // Status 0 with the exception lets CloudFallback and NaviVoiceDiag classify the
            // failure from err.
            Fetched(0, null, e)
        }
    }
}
