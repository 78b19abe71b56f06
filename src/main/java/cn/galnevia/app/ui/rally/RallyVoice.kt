/*
 * Turns the change between two team snapshots into spoken events and hands them to a player that
 * runs only on the main thread and speaks through Android text-to-speech. install builds the
 * player and the engine once, and the engine's callbacks post finished utterances back to the
 * player on the main looper. Every public call goes through onPlayer, so calls made before install
 * do nothing. The io object is the player's only access to speech, the clock, the main handler,
 * audio focus and navigation speech.
 */
package cn.galnevia.app.ui.rally

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.navi.NaviVoice
import cn.galnevia.app.navi.SpeechFocus
import java.util.Locale

/**
 * 集结语音:把两次队伍快照之间的变化转成播报事件,交给 [RallyVoicePlayer] 依次播报。
 *
 * 由 [RallyForegroundService] 安装;所有调用都转到主线程执行。
 */
object RallyVoice {

    /** 事件类型:优先级(大者先播)、同 key 的冷却秒数(0=本局只播一次)、是否抢占导航语音。 */
    enum class Kind(val priority: Int, val cooldownSec: Long, val preempts: Boolean) {
        /**
         * These two share the top priority and preempt navigation; with cooldown 0 each key is
         * spoken once per session.
         */
        RALLY_CLOSED(100, 0, true),
        SHARE_STOPPED(100, 0, true),
        /**
         * HELP is the only other preempting kind, and its key may be spoken again after 60
         * seconds.
         */
        HELP(90, 60, true),
        TRANSFER(80, 0, false),
        DEPARTED(70, 0, false),
        PENDING_PROMPT(60, 0, false),
        FINAL_END(60, 0, false),
        /**
         * Loss and recovery share a priority but not a cooldown: 120 versus 60 seconds.
         */
        NETWORK_DOWN(50, 120, false),
        NETWORK_UP(50, 60, false),
    }

    /** 一条待播事件;[dedupKey] 相同的事件只播一次(冷却内)。 */
    class Event(val kind: Kind, val text: String, val dedupKey: String) {
        /**
         * diff leaves both at zero.
         */
        var seq: Long = 0L
        var retries: Int = 0
    }

    private val main = Handler(Looper.getMainLooper())
    private var player: RallyVoicePlayer? = null
    private var tts: TextToSpeech? = null
    /**
     * Stays false until the language is set on the main thread.
     */
    @Volatile private var ttsReady = false
    private var am: AudioManager? = null
    /**
     * Built once so that abandoning focus passes the same request that was granted; the empty
     * listener ignores focus changes.
     */
    private val focus: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(SpeechFocus.ATTRS)
        .setOnAudioFocusChangeListener { }
        .build()

    private val io = object : RallyVoicePlayer.Io {
        override val ready: Boolean get() = ttsReady
        // Returns ERROR while no engine exists; flush maps to QUEUE_FLUSH, which drops whatever
        // the engine still has queued.
        override fun speak(text: String, flush: Boolean, id: String): Int =
            tts?.speak(text, if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, id)
                ?: TextToSpeech.ERROR
        override fun stop() { tts?.stop() }
        override fun now(): Long = SystemClock.elapsedRealtime()
        override fun postDelayed(r: Runnable, ms: Long) { main.postDelayed(r, ms) }
        override fun remove(r: Runnable) { main.removeCallbacks(r) }
        // runCatching keeps a failing focus call from propagating into the player.
        override fun requestFocus() { am?.let { runCatching { it.requestAudioFocus(focus) } } }
        override fun abandonFocus() { am?.let { runCatching { it.abandonAudioFocusRequest(focus) } } }
        override fun isSpeaking(): Boolean = tts?.isSpeaking == true
        override fun stopNaviSpeech() = NaviVoice.stopSpeaking()
        // While a navigation line is still being read, wait a second and look again.
        override fun navigationHoldMs(): Long? = if (NaviVoice.ledger.size > 0) 1000L else null
        override fun warn(msg: String) { Log.w("galnevia", msg) }
    }

    /** 建好 TTS 与播放器;可重复调用。 */
    fun install(ctx: Context) {
        // A second call keeps the first engine even if given another context.
        if (player != null) return
        val app = ctx.applicationContext
        am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        player = RallyVoicePlayer(io)
        tts = TextToSpeech(app) { status ->
            // The listener may run before the constructor has returned, so the language is set
            // on the next main-thread turn.
            if (status == TextToSpeech.SUCCESS) main.post {
                // Only LANG_AVAILABLE or better counts, so LANG_MISSING_DATA (-1) leaves speech
                // disabled.
                ttsReady = (tts?.setLanguage(Locale.CHINA) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE
            }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // Done, error and stop all count as the end of an utterance, and each is posted
                // from the engine's thread to the main looper.
                override fun onDone(utteranceId: String?) { main.post { player?.utteranceEnded(utteranceId) } }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { main.post { player?.utteranceEnded(utteranceId) } }
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    main.post { player?.utteranceEnded(utteranceId) }
                }
            })
        }
    }

    private fun onPlayer(block: (RallyVoicePlayer) -> Unit) {
        val p = player ?: return
        // On the main thread the block runs at once; otherwise the player captured now is used
        // later.
        if (Looper.myLooper() == main.looper) block(p) else main.post { block(p) }
    }

    fun enqueue(events: List<Event>) { if (events.isNotEmpty()) onPlayer { it.enqueue(events) } }

    /** 终结播报:清空队列后立即说 [text]。 */
    fun terminal(kind: Kind, text: String) = onPlayer { it.terminal(kind.preempts, text) }

    fun setDegraded(degraded: Boolean) = onPlayer { it.setDegraded(degraded) }

    /** 清空队列(保留待播的终结播报)。 */
    fun reset() = onPlayer { it.reset() }

    /** 新一局开始:上一局的队列与去重都不再算数。 */
    fun resetForNewSession() = reset()

    fun stopSpeakingForMic() = onPlayer { it.stopSpeakingForMic() }

    fun resumeAfterMic() = onPlayer { it.resumeAfterMic() }

    /**
     * 比较上一快照 [prev] 与新快照 [next],给出要播的事件:队友求助、队伍出发、
     * 接管邀请、终点改动,以及待决超过 90 秒时的选择提示。已由导航到达终点时不再提示出发与终点。
     */
    fun diff(
        prev: RallySnapshot?,
        next: RallySnapshot,
        myId: String?,
        naviArrivedAtEnd: Boolean,
        pendingHeldMs: Long?,
    ): List<Event> {
        val out = mutableListOf<Event>()
        // With no previous snapshot this set is empty, so every member currently asking for help,
        // except me, is announced.
        val wasHelp = prev?.members.orEmpty().filter { it.needsHelp == true }.map { it.userId }.toSet()
        for (m in next.members) {
            if (m.userId == myId || m.needsHelp != true || m.userId in wasHelp) continue
            val name = truncName(m.nickname.ifEmpty { "有队友" }, 8)
            // The key is per user, so two helpers give two events.
            out += Event(Kind.HELP, "$name 按了求助键,靠边停车再看", "help:${m.userId}")
        }
        // The first snapshot of a session only carries the help calls and the due depart prompt.
        if (prev != null) {
            // Rising edges only: false→true announces, true→true stays silent.
            if (next.needsTransferDecision && !prev.needsTransferDecision) {
                out += Event(Kind.TRANSFER, "发起人想把队伍交给你,停车后在集结页选择", "transfer:${next.transferExpiresAt}")
            }
            if (next.departed && !prev.departed && !naviArrivedAtEnd) {
                out += Event(Kind.DEPARTED, RallyCopy.DEPARTED, "departed")
            }
            // Announced only when the end changes to a non-null value; clearing it says nothing.
            if (next.finalEndAt != null && next.finalEndAt != prev.finalEndAt && !naviArrivedAtEnd) {
                out += Event(Kind.FINAL_END, "终点改了,导航目的地已跟着换", "finalEnd:${next.finalEndAt}")
            }
        }
        // Checked even on the first snapshot; a null hold counts as 0, and 90_000 ms prompts while
        // 89_999 does not.
        if (next.needsDepartChoice && (pendingHeldMs ?: 0L) >= 90_000L && !naviArrivedAtEnd) {
            // False when myId is not among the members.
            val isOwner = next.members.find { it.userId == myId }?.isInitiator == true
            out += Event(Kind.PENDING_PROMPT, RallyCopy.pendingPromptVoice(isOwner), "pending")
        }
        return out
    }
}
