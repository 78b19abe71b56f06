/*
 * Queues rally voice events and speaks them one at a time, keeping 8 s between queued lines and
 * waiting for microphone use and navigation speech to finish. enqueue and enqueueNow filter events
 * by mute state, cooldown and dedupKey, keep at most two events sorted by priority, then call
 * drain. drain either speaks the head event or reschedules itself through the shared drainTask.
 * forceSpeak skips the queue for network-down, terminal and mic-resume speech and parks its
 * retries in forceTask or protectedTask. Every utterance goes through speak, which records
 * speaking and protectedUtterance; utteranceEnded and stopSpeakingForMic clear them.
 */
package cn.galnevia.app.ui.rally

/**
 * 集结语音播放器.
 *
 * 队列事件按优先级依次播报,两句之间至少间隔 8 秒,导航语音在播时延后。
 */
class RallyVoicePlayer(private val io: Io) {

    interface Io {
        val ready: Boolean
        fun speak(text: String, flush: Boolean, id: String): Int
        fun stop()
        fun now(): Long
        fun postDelayed(r: Runnable, ms: Long)
        fun remove(r: Runnable)
        /** 播报前请求音频焦点。 */
        fun requestFocus()
        fun abandonFocus()
        fun isSpeaking(): Boolean
        /** 停止正在播的导航语音。 */
        fun stopNaviSpeech()
        /** 导航语音还需占用的时长(ms),null=现在可以播报。 */
        fun navigationHoldMs(): Long?
        fun warn(msg: String)
    }

    private val queue = mutableListOf<RallyVoice.Event>()
    /**
     * Maps dedupKey to the time it was last spoken; drain and setDegraded write it, and resetNow
     * clears it.
     */
    private val dedup = HashMap<String, Long>()
    /**
     * Zero means nothing has been spoken since the last reset, so drain skips the gap check.
     * forceSpeak also sets it, so queued lines wait 8 s after forced speech too.
     */
    private var lastSpokenAtMs = 0L
    private var muted = false
    /**
     * enqueueSeq breaks priority ties in the queue, and seq numbers the utterance ids passed to
     * io.speak.
     */
    private var enqueueSeq = 0L
    private var seq = 0

    /** 麦克风占用期间挂起播报,超时后视为已释放。 */
    private var micActive = false
    private var micSinceMs = 0L

    private val drainTask = Runnable { drain() }
    private var forceTask: Runnable? = null
    /** 终结播报的延迟任务;reset 不会取消它。 */
    private var protectedTask: Runnable? = null

    /** 当前播报:speak 的 id + (文本, 是否受保护),供麦克风释放后重播。 */
    private var speaking: Pair<String, Pair<String, Boolean>>? = null
    /**
     * Text and protected flag of the speech the microphone cut off, waiting for resumeAfterMic.
     */
    private var interrupted: Pair<String, Boolean>? = null

    /** 麦克风开始使用:停止当前播报并记下被打断的内容。 */
    fun stopSpeakingForMic() {
        micActive = true
        micSinceMs = io.now()
        if (io.isSpeaking()) {
            interrupted = speaking?.second
            // Cleared because io.stop ends the terminal speech, so reset must no longer treat it
            // as playing.
            protectedUtterance = null
            io.stop()
            io.abandonFocus()
        }
        speaking = null
    }

    /** 麦克风释放后重播被打断的内容,并继续处理队列。 */
    fun resumeAfterMic() {
        // Repeated calls are no-ops once the mic flag and the saved text have both been consumed.
        if (!micActive && interrupted == null) return
        micActive = false
        val saved = interrupted
        interrupted = null
        if (saved != null) {
            val task = Runnable {
                if (saved.second) protectedTask = null else forceTask = null
                forceSpeak(saved.first, false, saved.second, 0)
            }
            // A protected replay goes into protectedTask so that reset keeps it and
            // hasPendingTerminal reports it. Storing it cancels any earlier task in the same slot.
            if (saved.second) {
                protectedTask?.let { io.remove(it) }
                protectedTask = task
            } else {
                forceTask?.let { io.remove(it) }
                forceTask = task
            }
            io.postDelayed(task, 300L)
        }
        // 有重播时错开一拍再处理队列。
        if (queue.isNotEmpty()) scheduleDrain(if (saved != null) 400L else 0L)
    }

    /** 逐条入队。 */
    fun enqueue(events: List<RallyVoice.Event>) {
        for (e in events) enqueueNow(e)
        // enqueueNow 内部会触发 drain
    }

    // ── 网络降级 ──────────────────────────────────
    fun setDegraded(degraded: Boolean) {
        if (degraded && !muted) {
            muted = true
            val t = io.now()
            val last = dedup["networkDown"]
            // cooldownSec is in seconds. If it were 60, a second outage within 60 s would mute
            // without speaking.
            if (last == null || t - last >= RallyVoice.Kind.NETWORK_DOWN.cooldownSec * 1000) {
                dedup["networkDown"] = t
                // Spoken even though muted is already set, because forceSpeak does not check
                // muted.
                forceSpeak("网络中断,队伍状态暂停更新", false, false, 0)
            }
        } else if (!degraded && muted) {
            muted = false
            // Goes through the queue, so its cooldown and dedup still apply.
            enqueueNow(RallyVoice.Event(RallyVoice.Kind.NETWORK_UP, "网络已恢复", "networkUp"))
        }
    }

    // ── 终结 ──────────────────────────────────────
    fun terminal(preempt: Boolean, text: String) {
        // Drops everything, including a pending terminal, before speaking the new text as
        // protected.
        resetNow(stopSpeaking = true, keepProtected = false)
        forceSpeak(text, preempt, true, 0)
    }

    /** 清空队列;保留待播的终结播报,有终结播报时不打断当前语音。 */
    fun reset() {
        // Current speech is stopped only when no terminal is playing or pending.
        resetNow(stopSpeaking = (protectedUtterance == null && protectedTask == null), keepProtected = true)
    }

    /** 麦克风是否仍占用;超过 [MIC_HOLD_MAX_MS] 视为已释放。 */
    private fun micHolding(): Boolean {
        if (!micActive) return false
        if (io.now() - micSinceMs > MIC_HOLD_MAX_MS) {
            micActive = false
            return false
        }
        return true
    }

    private var protectedUtterance: String? = null

    private fun resetNow(stopSpeaking: Boolean, keepProtected: Boolean) {
        queue.clear()
        dedup.clear()
        lastSpokenAtMs = 0L
        muted = false
        // A saved interruption survives only when it was protected and protected work is being
        // kept.
        if (!(keepProtected && interrupted?.second == true)) interrupted = null
        io.remove(drainTask)
        forceTask?.let { io.remove(it) }
        forceTask = null
        if (!keepProtected) {
            protectedTask?.let { io.remove(it) }
            protectedTask = null
        }
        if (stopSpeaking) {
            protectedUtterance = null
            io.stop()
            io.abandonFocus()
        }
    }

    private fun enqueueNow(e: RallyVoice.Event) {
        // 静音时只放行网络恢复和可抢占的事件
        if (muted && e.kind != RallyVoice.Kind.NETWORK_UP && !e.kind.preempts) return
        val t = io.now()
        val last = dedup[e.dedupKey]
        // Positive cooldown, e.g. 10 s: last = 1000 and t = 9000 gives 8000 < 10000, so the event
        // is rejected. A zero cooldown allows a key once until the next reset.
        if (e.kind.cooldownSec > 0 && last != null &&
            t - last < e.kind.cooldownSec * 1000) return
        if (e.kind.cooldownSec == 0L && last != null) return
        // 同类去重:队列里已有同 dedupKey 的不重复入队
        if (queue.any { it.dedupKey == e.dedupKey }) return
        e.seq = ++enqueueSeq
        queue.add(e)
        // Sorted by priority, then newest first. With A(p2,#1) and B(p1,#2) queued, adding
        // C(p1,#3) gives A, C, B, and B is then dropped.
        queue.sortWith(
            compareByDescending<RallyVoice.Event> { it.kind.priority }
                .thenByDescending { it.seq },
        )
        // 队列最多 2 条,挤掉优先级最低、最旧的
        while (queue.size > 2) queue.removeAt(queue.lastIndex)
        drain()
    }

    /** 是否有待播的终结播报。 */
    internal val hasPendingTerminal: Boolean
        get() = protectedTask != null

    private fun scheduleDrain(ms: Long) {
        // Removing first leaves at most one pending drain.
        io.remove(drainTask)
        io.postDelayed(drainTask, ms)
    }

    private fun drain() {
        if (queue.isEmpty()) return
        if (micHolding()) {
            // 麦克风占用时每秒重试
            scheduleDrain(1000)
            return
        }
        val hold = io.navigationHoldMs()
        if (hold != null) {
            scheduleDrain(hold)
            return
        }
        val t = io.now()
        // Last spoken at 10000 and t = 13000 gives a reschedule in 5000 ms.
        val sinceQuietGap = lastSpokenAtMs != 0L && t - lastSpokenAtMs < 8000
        if (sinceQuietGap) {
            scheduleDrain(8000 - (t - lastSpokenAtMs))
            return
        }
        val ev = queue.removeAt(0)
        if (speak(ev.text, ev.kind.preempts, protect = false)) {
            // The cooldown starts only after a successful speak.
            dedup[ev.dedupKey] = t
            lastSpokenAtMs = t
            if (queue.isNotEmpty()) scheduleDrain(8000)
            return
        }
        // 播报失败:放回队首,3 秒后重试,最多重试两次
        if (ev.retries < 2) {
            ev.retries++
            queue.add(0, ev)
            scheduleDrain(3000)
        } else {
            io.warn("集结语音三次未就绪,放弃(${ev.text.length}字)")
            if (queue.isNotEmpty()) scheduleDrain(3000)
        }
    }

    /**
     * deferred counts navigation holds only. Mic waits repeat every second until micHolding times
     * out after 30 s.
     */
    private fun forceSpeak(text: String, preempt: Boolean, protect: Boolean, deferred: Int) {
        if (micHolding()) {
            val task = Runnable {
                if (protect) protectedTask = null else forceTask = null
                forceSpeak(text, preempt, protect, deferred)
            }
            if (protect) {
                protectedTask?.let { io.remove(it) }
                protectedTask = task
            } else {
                forceTask?.let { io.remove(it) }
                forceTask = task
            }
            io.postDelayed(task, 1000)
            return
        }
        // 导航语音在播时延后,最多延后 [MAX_HOLDS] 次,之后直接播
        val gate = io.navigationHoldMs().takeIf { deferred < MAX_HOLDS }
        if (gate != null) {
            val task = Runnable {
                if (protect) protectedTask = null else forceTask = null
                forceSpeak(text, preempt, protect, deferred + 1)
            }
            if (protect) {
                protectedTask?.let { io.remove(it) }
                protectedTask = task
            } else {
                forceTask?.let { io.remove(it) }
                forceTask = task
            }
            io.postDelayed(task, gate)
            return
        }
        // Set before speaking, so the next queued line waits a full gap after forced speech.
        lastSpokenAtMs = io.now()
        speak(text, preempt, protect)
    }

    /** 请求焦点并播报;未就绪或 speak 失败时返回 false。 */
    private fun speak(text: String, preempt: Boolean, protect: Boolean): Boolean {
        if (!io.ready) {
            io.warn("集结语音未就绪,丢弃(${text.length}字)")
            return false
        }
        io.requestFocus()
        // 抢占时先停掉导航语音
        if (preempt) io.stopNaviSpeech()
        val id = "rally-${++seq}"
        // Set before io.speak so that the guard is in place while the utterance starts.
        if (protect) protectedUtterance = id
        val result = io.speak(text, preempt, id)
        if (result == SUCCESS) speaking = id to (text to protect)
        if (result != SUCCESS) {
            io.warn("集结语音 speak 失败 r=$result(${text.length}字)")
            if (protect) protectedUtterance = null
            // Focus is released only when nothing else is still speaking.
            if (!io.isSpeaking()) io.abandonFocus()
            return false
        }
        return true
    }

    /** 播报结束回调:清理对应的守卫,空闲时释放焦点。 */
    fun utteranceEnded(id: String?) {
        // A null id clears no guard, but focus is still released when playback is idle.
        if (id != null && id == protectedUtterance) protectedUtterance = null
        if (id != null && id == speaking?.first) speaking = null
        if (!io.isSpeaking()) io.abandonFocus()
    }

    companion object {
        /** io.speak 的成功返回码。 */
        const val SUCCESS = 0
        /** 麦克风占用的最长时长(ms),超时视为已释放。 */
        const val MIC_HOLD_MAX_MS = 30000L
        /** 导航语音在播时 forceSpeak 最多延后的次数。 */
        const val MAX_HOLDS = 5

    }

}
