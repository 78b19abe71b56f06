/*
 * Plays a one-off voice preview. The "system" voice goes through Android TextToSpeech; any other
 * voice plays a cached audio file, or synthesizes audio through Api.service.tts, saves it and
 * plays it with MediaPlayer. The done field marks a live request: play() first calls stop(), and
 * finish() is the single exit that clears done, frees the player and temp file, releases the
 * PREVIEW speech focus and calls the callback once. release() shuts down the TTS engine and
 * cancels the scope.
 */
package cn.galnevia.app.navi.voice

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.TtsReq
import cn.galnevia.app.navi.SpeechFocus
import cn.galnevia.app.navi.SpeechFocus.Holder

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 单次试听:云端音色走缓存或在线合成,"system" 走系统 TTS。
 */
class VoicePreview(ctx: Context) {
    private val app = ctx.applicationContext
    /**
     * SupervisorJob keeps one failed preview from cancelling the scope, and Main keeps every field
     * change on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var job: Job? = null
    private var player: MediaPlayer? = null
    private var tempFile: File? = null
    private var tts: TextToSpeech? = null
    /**
     * null while the engine is still starting up; otherwise, whether it started and accepted
     * Chinese.
     */
    private var ttsReady: Boolean? = null
    /**
     * Text parked during engine startup; only the latest request is kept.
     */
    private var pendingSystemText: String? = null
    private var done: ((String?) -> Unit)? = null

    /** 开始试听;旧请求和旧回调在这里被同步关闭。 */
    fun play(voice: String, text: String, onDone: (String?) -> Unit) {
        stop()
        done = onDone
        // The lambda reports whether the player or TTS engine is sounding right now; the timeout
        // is 20 s.
        SpeechFocus.acquire(Holder.PREVIEW, PLAY_TIMEOUT_MS) {
            player?.isPlaying == true || tts?.isSpeaking == true
        }
        if (voice == "system") {
            speakSystem(text)
            return
        }
        val cfg = TtsConfig.snap
        val canonical = TtsText.canonical(text)
        val key = CloudVoiceCache.key(voice, cfg.ver, canonical)
        // A cached file is played with temp = false so it is never deleted; if it fails to start,
        // online synthesis takes over.
        CloudVoiceCache.cached(key)?.let { cached ->
            if (start(cached, temp = false)) return
        }
        job = scope.launch {
            val response = withContext(Dispatchers.IO) {
                runCatching {
                    Api.service.tts(TtsReq(voice = voice, text = canonical))
                }
            }
            val body = response.getOrNull()
            // stop() or a newer play() may have cleared done while the request ran, so the
            // response is dropped.
            if (done == null) return@launch
            if (body == null || body.code() != 200) {
                body?.errorBody()?.close()
                // With no response the status becomes 0, which picks the network message.
                finish(message(body?.code() ?: 0, response.exceptionOrNull()))
                return@launch
            }
            val bytes = withContext(Dispatchers.IO) {
                runCatching { body.body()?.bytes() }.getOrNull()
            }
            if (bytes == null || bytes.isEmpty()) {
                finish(message(body.code(), response.exceptionOrNull()))
                return@launch
            }
            // NonCancellable around the IO switch hands the file back even after stop(), so the
            // check below can delete a temp file.
            val file = withContext(NonCancellable) { withContext(Dispatchers.IO) {
                // share chooses between a lasting cache entry under key and a temp file that is
                // deleted after playback.
                if (cfg.share) CloudVoiceCache.store(bytes, key)
                else CloudVoiceCache.temp(bytes)
            } }
            if (done == null || !isActive) {
                if (!cfg.share) file?.delete()
                return@launch
            }
            if (file == null || !start(file, temp = !cfg.share)) {
                finish(message(body.code(), response.exceptionOrNull()))
            }
        }
    }

    /** 停止:取消在途合成、停止播放,并以 null 回调一次。 */
    fun stop() {
        job?.cancel()
        job = null
        pendingSystemText = null
        player?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
        tempFile?.delete()
        tempFile = null
        runCatching { tts?.stop() }
        if (done != null) finish(null)
    }

    fun release() {
        stop()
        runCatching { tts?.shutdown() }
        tts = null
        ttsReady = null
        // After this, launches on scope no longer run.
        scope.cancel()
    }

    /**
     * Builds a fresh player and, if any setup step throws, releases it and deletes a temp file,
     * returning false so the caller reports the error. The listeners compare against player, so
     * events from a replaced player are ignored.
     */
    private fun start(file: File, temp: Boolean): Boolean {
        val next = MediaPlayer()
        runCatching {
            next.setAudioAttributes(SpeechFocus.ATTRS)
            next.setDataSource(file.path)
            next.setOnCompletionListener { mp ->
                if (player === mp) finish(null)
            }
            next.setOnErrorListener { mp, _, _ ->
                if (player === mp) finish("试听暂时不可用,稍后再试")
                true
            }
            next.prepare()
            next.start()
        }.onFailure {
            runCatching { next.release() }
            if (temp) file.delete()
            return false
        }
        player = next
        tempFile = file.takeIf { temp }
        return true
    }

    /**
     * Creates the engine lazily and parks the text. The init callback re-enters this method with
     * the parked text, which then reaches the when below.
     */
    private fun speakSystem(text: String) {
        val engine = tts
        if (engine == null) {
            pendingSystemText = text
            tts = TextToSpeech(app) { status ->
                ttsReady = status == TextToSpeech.SUCCESS &&
                    (tts?.setLanguage(Locale.CHINA) ?: TextToSpeech.LANG_NOT_SUPPORTED) >=
                    TextToSpeech.LANG_AVAILABLE
                tts?.setAudioAttributes(SpeechFocus.ATTRS)
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit

                    override fun onDone(utteranceId: String?) {
                        // Progress callbacks arrive off the main thread, so finish is posted to
                        // the Main scope.
                        scope.launch { finish(null) }
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        scope.launch { finish(null) }
                    }
                })
                // If stop() ran during startup, pendingSystemText is null and nothing is spoken.
                scope.launch {
                    val pending = pendingSystemText
                    pendingSystemText = null
                    if (pending != null) speakSystem(pending)
                }
            }
            return
        }
        when (ttsReady) {
            null -> pendingSystemText = text
            false -> finish("系统语音没有中文,试听不了")
            true -> {
                // QUEUE_FLUSH drops any queued speech, and the utterance id lets the progress
                // listener fire.
                val code = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "preview")
                if (code != TextToSpeech.SUCCESS) finish("试听暂时不可用,稍后再试")
            }
        }
    }

    private fun finish(message: String?) {
        // A second call returns here, so the callback cannot run twice.
        val callback = done ?: return
        done = null
        player?.let { runCatching { it.release() } }
        player = null
        tempFile?.delete()
        tempFile = null
        SpeechFocus.release(Holder.PREVIEW)
        callback(message)
    }

    companion object {
        private const val PLAY_TIMEOUT_MS = 20_000L

        /**
         * An error takes precedence over the status: message(0, null) gives the network text, 403
         * gives the membership text, and 500 gives the generic text.
         */
        fun message(status: Int, error: Throwable?): String = when {
            error != null || status == 0 ->
                "试听要联网,稍后再试"
            status == 401 -> "登录后可以试听"
            status == 403 -> "这个声音开通会员后可用"
            else -> "试听暂时不可用,稍后再试"
        }
    }
}
