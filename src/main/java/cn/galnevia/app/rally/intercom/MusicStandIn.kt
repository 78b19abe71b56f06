/*
 * Plays a continuous 330 Hz tone tagged as media music while holding full (GAIN) audio focus, and
 * logs every focus change it receives. Call start, then stop.
 */
package cn.galnevia.app.rally.intercom

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioTrack

/** 音乐替身:持续播放 USAGE_MEDIA / CONTENT_TYPE_MUSIC 音轨,要 GAIN 焦点。 */
internal class MusicStandIn(private val am: AudioManager, private val log: ProbeLog) {
    private val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
    private val track = Tone.track(attrs, hz = 330.0) // 330Hz 持续音
    /**
     * The listener only logs the focus change; the tone keeps playing at full volume whatever
     * focus is lost.
     */
    private val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attrs).setOnAudioFocusChangeListener { i ->
            log.i("★ [音乐] 收到焦点事件:${focusName(i)}")
        }.build()

    fun start() {
        val r = am.requestAudioFocus(req)
        // The tone plays even when focus is refused; only the log shows the result code.
        log.i("[音乐] 要焦点(GAIN)→ ${if (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "GRANTED" else "r=$r"},开始放音")
        track.play()
    }

    fun stop() {
        // Wrapped so an exception from stopping or releasing the track cannot skip abandoning
        // focus.
        runCatching { track.stop(); track.release() }
        am.abandonAudioFocusRequest(req)
    }
}
