/*
 * Captures a short voice clip into memory as 16 kHz mono 16-bit little-endian PCM. start checks
 * the call mode, picks a sample rate, builds an AudioRecord, takes transient exclusive audio focus
 * and then runs a reader thread that appends 100 ms chunks to a shared buffer, posting level and
 * elapsed time to the main thread. Focus loss, system silencing reported by a recording callback,
 * or a read failure all lead to interrupt, which discards the buffer and tears down. stop sets
 * finished before ending the thread, so failures after that are not reported as interruptions;
 * running, finished and the lock on out are shared between the main thread and the reader.
 */
package cn.galnevia.app.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import cn.galnevia.app.rally.intercom.IntercomAudioHold
import java.io.ByteArrayOutputStream
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 语音说点录音。
 *
 * 输出固定 16 kHz / 16 bit 单声道 PCM，上限 [MAX_BYTES]（15 s）；
 * 音源为 [MediaRecorder.AudioSource.VOICE_RECOGNITION]，
 * 设备不支持 16 kHz 则回退 44.1 kHz 并线性重采样。
 *
 * 录音只保存在内存里，不落盘。
 */
class VoiceRecorder(private val ctx: Context) {

    /**
     * Read by the reader loop and the focus and silencing callbacks; stop and interrupt clear it.
     */
    @Volatile private var running = false
    /**
     * Once set, interrupt returns at once, so an interruption is not reported after stop.
     */
    @Volatile private var finished = false

    private var thread: Thread? = null
    private var focus: AudioFocusRequest? = null
    private var recCallback: AudioManager.AudioRecordingCallback? = null
    private val main = Handler(Looper.getMainLooper())
    private val out = ByteArrayOutputStream(MAX_BYTES)

    /**
     * 开始录音。
     * - 已有其他通话（[otherCallActive]）、采集创建或启动失败、拿不到音频焦点时返回 false；
     * - 达 [MAX_BYTES] 自动停并回调 onAutoStop，录音结果由 [stop] 取出。返回 true。
     * onLevel 音量等级 0..4、onElapsedMs 累计录音毫秒，每读到一段（约 100 ms）回调一次；
     * onInterrupted 录音中被打断（失去焦点 / 被系统静音 / 采集故障），此时已录内容被丢弃。
     * 回调均在主线程调用。
     */
    fun start(
        onLevel: (Int) -> Unit,
        onElapsedMs: (Long) -> Unit,
        onAutoStop: () -> Unit,
        onInterrupted: () -> Unit = {},
    ): Boolean {
        // A second start while recording returns true and keeps the earlier callbacks and buffer.
        if (running) return true
        this.onInterrupted = onInterrupted
        finished = false
        // Cleared so bytes from a previous session never prefix the new clip.
        out.reset()
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // 有其他通话占用时不录音；本机对讲占用的 MODE_IN_COMMUNICATION 豁免
        if (am != null) {
            // If reading the mode throws, it is treated as normal mode and recording is allowed.
            val mode = runCatching { am.mode }.getOrElse { AudioManager.MODE_NORMAL }
            if (otherCallActive(mode, IntercomAudioHold.isHeld)) return false
        }

        // 优先 16 kHz，设备 buffer 查不到再退 44.1 kHz 后线性重采样
        val useRate = if (AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) > 0) RATE else FALLBACK_RATE
        // getMinBufferSize returns zero or less for unsupported settings, so if 44.1 kHz is also
        // rejected, start fails.
        val minSize = AudioRecord.getMinBufferSize(useRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        if (minSize <= 0) return false
        // AudioRecord 内部 buffer 设 max(minBuffer, 4096)
        val bufSize = maxOf(minSize, 4096)
        val useRec = newRecord(useRate, bufSize) ?: return false

        // 先拿音频焦点，再启动采集
        if (!requestFocus(am)) { useRec.release(); return false }
        // Each failure path releases the recorder and gives up focus, so nothing is held after a
        // false return.
        try { useRec.startRecording() } catch (_: Throwable) { useRec.release(); abandonFocus(); return false }
        // startRecording 不抛但未进入录音状态：按启动失败处理
        if (useRec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            useRec.release(); abandonFocus(); return false
        }
        // Set only after capture is confirmed; focus or silencing events before this point are
        // ignored because their handlers check running.
        running = true
        watchSilencing(am, useRec)

        // Only used at the fallback rate; it converts chunks to RATE so the byte counts below
        // always mean 16 kHz.
        val resampler = if (useRate != RATE) LinearResampler(useRate, RATE) else null
        thread = Thread({
            // useRate / 10 samples hold 100 ms: 1600 at 16 kHz, 4410 at 44.1 kHz.
            val src = ShortArray(useRate / 10) // 100 ms
            var rec = useRec
            var failed = false
            try {
                var retried = false
                while (running) {
                    val n = rec.read(src, 0, src.size)
                    // An empty read just loops again.
                    if (n == 0) continue
                    if (n < 0) {
                        // -6 = ERROR_DEAD_OBJECT：重建采集一次，仍失败则按打断处理
                        if (n == -6 && !retried) {
                            // The dead recorder is released before the rebuild; retried is never
                            // reset, so at most one rebuild happens per session.
                            runCatching { rec.release() }
                            val nr = newRecord(useRate, bufSize)
                            if (nr != null && runCatching { nr.startRecording() }.isSuccess &&
                                nr.recordingState == AudioRecord.RECORDSTATE_RECORDING
                            ) {
                                rec = nr
                                retried = true
                                // The silencing callback matches by session id, so it must be
                                // registered again for the new recorder.
                                watchSilencing(am, nr)
                                continue
                            }
                            // Releases the replacement when it failed to start.
                            runCatching { nr?.release() }
                        }
                        failed = true // 采集故障（被占走 / 引擎挂）
                        break
                    }
                    val level = levelOf(src, n)
                    // copyOf(n) trims the chunk to the samples actually read.
                    val pcm = resampler?.process(src, n) ?: src.copyOf(n)
                    val hit = synchronized(out) {
                        // Writes at most the remaining capacity in samples: with 100 bytes left
                        // and 1600 samples, 50 samples are written and the size reaches MAX_BYTES
                        // exactly.
                        writeLe(out, pcm, minOf((MAX_BYTES - out.size()) / 2, pcm.size))
                        out.size() >= MAX_BYTES
                    }
                    // Elapsed time comes from the byte count at 16 kHz × 2 bytes: 32000 bytes give
                    // 1000 ms, and MAX_BYTES gives 15000 ms.
                    val elapsed = synchronized(out) { out.size() }.toLong() * 1000 / (RATE * 2)
                    main.post { onLevel(level); onElapsedMs(elapsed) }
                    // The loop exits, but running stays true and focus is kept until the caller
                    // calls stop to collect the clip.
                    if (hit) { main.post { onAutoStop() }; break }
                }
                runCatching { rec.stop() }
                runCatching { rec.release() }
            } catch (_: Throwable) {
                runCatching { rec.stop() }
                runCatching { rec.release() }
                failed = true
            }
            // A failure after stop or interrupt has cleared running is not reported.
            if (failed && running) interrupt()
        }, "wt-voice-rec").also { it.start() }
        return true
    }

    // VOICE_RECOGNITION 音源；构造失败或未初始化返回 null
    private fun newRecord(rate: Int, bufSize: Int): AudioRecord? {
        // Constructor exceptions yield null.
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        } catch (_: Throwable) { return null }
        // A record that did not initialize is released so its native resources are freed.
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return null }
        return r
    }

    /**
     * 录音中被打断 → 丢弃已录内容，收尾（放焦点、注销回调）后在主线程回调 onInterrupted。
     */
    private fun interrupt() {
        if (finished) return // stop() 已收尾，不算打断
        finished = true
        running = false
        // Reset under the lock because the reader thread may still be writing.
        synchronized(out) { out.reset() }
        // Teardown runs on the main thread, where the focus and callback fields are also set.
        main.post { teardown(); onInterrupted() }
    }

    /**
     * Replaced on each start; it is a no-op until then.
     */
    private var onInterrupted: () -> Unit = {}

    /**
     * 停止录音并返回已录的 PCM16 LE（16 kHz 单声道，字节数为偶数）。
     * 最多等待采集线程 400 ms。
     */
    fun stop(): ByteArray {
        finished = true // 先置标志：此后采集线程的失败不再触发 interrupt
        running = false
        // The join is capped at 400 ms; if the thread is still running, the locked read below
        // takes whatever has been written so far.
        try { thread?.join(400L) } catch (_: Throwable) {}; thread = null
        teardown()
        // An odd trailing byte is dropped so the result holds only whole samples.
        val pcm = synchronized(out) { out.toByteArray() }.let { if (it.size % 2 == 1) it.copyOf(it.size - 1) else it }
        // Cleared so the returned clip is not also kept in this object.
        synchronized(out) { out.reset() }
        return pcm
    }

    /** 取消：与 [stop] 相同收尾，丢弃录音结果。 */
    fun cancel() {
        // Discards the clip by ignoring the bytes that stop returns.
        stop()
    }

    // 放焦点 + 注销录音配置回调（失败不抛）
    private fun teardown() {
        abandonFocus()
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        recCallback?.let { runCatching { am.unregisterAudioRecordingCallback(it) } }
        recCallback = null
    }

    // 录音中被系统静音（通话/别 app 抢走麦克风）→ 与 read 异常同样按打断收尾
    private fun watchSilencing(am: AudioManager?, rec: AudioRecord) {
        // The recording callback API needs API 29; on older levels silencing is not watched.
        if (am == null || Build.VERSION.SDK_INT < 29) return
        // Drops any earlier callback, for example after a dead-object rebuild, so only one stays
        // registered.
        recCallback?.let { runCatching { am.unregisterAudioRecordingCallback(it) } }
        val sid = rec.audioSessionId
        recCallback = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                if (configs == null) return
                // Matching by session id ignores other clients' recordings.
                val mine = configs.firstOrNull { it.clientAudioSessionId == sid }
                if (mine?.isClientSilenced == true && running) interrupt()
            }
        }
        // If registration fails, recording goes on without silencing detection.
        try { am.registerAudioRecordingCallback(recCallback!!, main) } catch (_: Throwable) {}
    }

    // AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE：录音期间短时独占焦点，失去焦点即打断
    private fun requestFocus(am: AudioManager?): Boolean {
        if (am == null) return true // 取不到音频服务：不因焦点挡住功能
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener({ change ->
                if (focusLossInterrupts(change) && running) interrupt()
            }, main)
            .build()
        focus = req
        // An exception is treated as granted; a delayed result also passes, because only FAILED is
        // rejected.
        val res = try { am.requestAudioFocus(req) } catch (_: Throwable) { AudioManager.AUDIOFOCUS_REQUEST_GRANTED }
        // Clearing focus here leaves abandonFocus nothing to release.
        if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) { focus = null; return false }
        return true
    }

    private fun abandonFocus() {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        focus?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        focus = null
    }

    // 小端写入 PCM16 的前 count 个采样
    private fun writeLe(o: ByteArrayOutputStream, pcm: ShortArray, count: Int) {
        for (i in 0 until count) {
            val s = pcm[i].toInt()
            // Low byte first: the sample -2 (0xFFFE) is written as FE then FF.
            o.write(s and 0xff)
            o.write((s shr 8) and 0xff)
        }
    }

    // RMS 换算 dBFS 后分 0..4 五档
    private fun levelOf(chunk: ShortArray, n: Int): Int {
        var sum = 0.0
        for (i in 0 until n) {
            val v = chunk[i].toDouble()
            sum += v * v
        }
        // n is positive here because the reader skips reads of zero or less; RMS is scaled to full
        // scale 32768.
        val rms = sqrt(sum / n) / 32768.0
        // Silence maps to -100 dB and level 0; RMS 0.01 gives -40 dB, which is not below -40, so
        // it is level 2.
        val db = if (rms <= 0.0) -100.0 else log10(rms) * 20
        return when {
            db < -50.0 -> 0
            db < -40.0 -> 1
            db < -30.0 -> 2
            db < -20.0 -> 3
            else -> 4
        }
    }

    /**
     * These checks take plain values, so they can be called without a recorder.
     */
    companion object {
        const val RATE = 16000
        private const val FALLBACK_RATE = 44100
        /** 15 s 封顶（16 kHz × 16 bit）。 */
        const val MAX_BYTES = 16000 * 2 * 15
        /** 约 0.5 s 的录音字节数。 */
        const val MIN_BYTES = 16000 * 2 / 2
        private const val MODE_CALL_SCREENING = 4 // AudioManager.MODE_CALL_SCREENING 的值，避免依赖较新 API 的常量

        /**
         * 通话模式判别：响铃 / 通话中 / 通话筛选视为已有通话；
         * `MODE_IN_COMMUNICATION` 在 `ownIntercom` 为真（[IntercomAudioHold] 本机对讲占用）时不算。
         */
        fun otherCallActive(mode: Int, ownIntercom: Boolean = false): Boolean =
            when (mode) {
                AudioManager.MODE_IN_CALL,
                AudioManager.MODE_RINGTONE,
                MODE_CALL_SCREENING -> true
                // Communication mode blocks recording unless the app's own intercom holds the
                // audio.
                AudioManager.MODE_IN_COMMUNICATION -> !ownIntercom
                else -> false
            }

        /** CAN_DUCK 不算打断。 */
        fun focusLossInterrupts(change: Int) =
            change == AudioManager.AUDIOFOCUS_LOSS ||
                change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
    }
}
