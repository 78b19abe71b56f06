/*
 * Chooses whether a notice waits, is spoken, or only shows a banner.
 */
package cn.galnevia.app.navi.voice

object NoticeGate {
    /**
     * [busy] 且已等 [waitedMs] 未满 [maxWaitMs] 时继续等。
     * [muted] 时只显示横幅;[bannerShowing] 已在显示则等。否则播报。
     */
    fun decide(
        busy: Boolean,
        waitedMs: Long,
        maxWaitMs: Long,
        muted: Boolean,
        bannerShowing: Boolean,
    ): Step = when {
        // Busy stops blocking once waitedMs reaches maxWaitMs: waited 3000 of a 3000 maximum moves
        // on to the mute check.
        busy && waitedMs < maxWaitMs -> Step.WAIT
        muted -> if (bannerShowing) Step.WAIT else Step.BANNER_ONLY
        else -> Step.SPEAK
    }

    enum class Step { WAIT, SPEAK, BANNER_ONLY }
}
