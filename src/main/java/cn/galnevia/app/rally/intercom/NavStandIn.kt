/*
 * Stands in for navigation guidance; calls go prepare, speak, done, and shutdown last. While it
 * speaks it holds SpeechFocus as NAVI with a 10 000 ms lifetime. It either speaks a fixed English
 * route sentence through TextToSpeech or, when TTS is off or not ready, plays an 880 Hz tone with
 * the same SpeechFocus attributes. done stops whichever is playing and releases the focus.
 */
package cn.galnevia.app.rally.intercom

import android.content.Context
import android.media.AudioTrack
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 导航替身。播报时以 NAVI 持有 SpeechFocus(10s 超时)。
 *  - useTts=true:用 TextToSpeech 真实播报。
 *  - useTts=false:用 880Hz tone 作替身。
 */
internal class NavStandIn(private val ctx: Context, val log: ProbeLog, private val useTts: Boolean) {
    private var track: AudioTrack? = null
    private var tts: TextToSpeech? = null
    /**
     * Set only by the engine's init callback, so it is false until then and stays false on
     * failure; speak then uses the tone instead.
     */
    private var ttsReady = false

    suspend fun prepare() {
        if (!useTts) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                // The language result is only logged; an unsupported language does not clear
                // ttsReady.
                val r = tts?.setLanguage(Locale.US)
                tts?.setAudioAttributes(cn.galnevia.app.navi.SpeechFocus.ATTRS)
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) = log.i("[导航TTS] onStart")
                    override fun onDone(id: String?) = log.i("[导航TTS] onDone")
                    @Deprecated("Deprecated in Java") override fun onError(id: String?) = log.i("[导航TTS] onError")
                })
                log.i("[导航TTS] 引擎就绪,setLanguage(US)=$r")
            } else log.i("[导航TTS] 初始化失败 status=$status")
        }
        // A fixed 2.5 s wait, not a wait on the callback; if init takes longer, a speak right
        // after prepare falls back to the tone.
        delay(2500) // 等引擎初始化
    }

    fun speak() {
        // Focus is taken before either branch starts playing, so both sound under it.
        cn.galnevia.app.navi.SpeechFocus.acquire(
            cn.galnevia.app.navi.SpeechFocus.Holder.NAVI, ttlMs = 10_000L,
        )
        log.i("[导航] SpeechFocus.acquire(NAVI)(GAIN_TRANSIENT_MAY_DUCK,ASSISTANCE_NAVIGATION_GUIDANCE/SPEECH)")
        if (useTts && ttsReady) {
            // QUEUE_FLUSH drops any utterance still queued; "ic-nav-1" is the id handed to the
            // progress listener.
            tts?.speak("In two hundred meters, turn left onto Main Street. Then continue straight for five hundred meters, and turn right at the traffic light. Your destination is on the left.", TextToSpeech.QUEUE_FLUSH, null, "ic-nav-1")
        } else {
            val t = Tone.track(cn.galnevia.app.navi.SpeechFocus.ATTRS, hz = 880.0)
            t.play(); track = t
        }
    }

    fun done() {
        // Nulled after release so a second done does not touch the released track.
        runCatching { track?.stop(); track?.release() }; track = null
        tts?.stop()
        cn.galnevia.app.navi.SpeechFocus.release(cn.galnevia.app.navi.SpeechFocus.Holder.NAVI)
        log.i("[导航] 播报完,SpeechFocus.release(NAVI)")
    }

    /**
     * Frees the TTS engine; the reference stays set, so speak must not follow.
     */
    fun shutdown() { runCatching { tts?.shutdown() } }
}
