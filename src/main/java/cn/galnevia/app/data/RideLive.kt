package cn.galnevia.app.data

import kotlin.collections.lastOrNull
import kotlin.ranges.coerceAtLeast

/**
 * Pure physics + display logic for live GPS riding. GPS samples in, plain values out, with no Android dependency.
 */
object RideLive {

    // A sample older than this no longer counts as a live speed, so the readout blanks to 0.
    const val staleFrameS = 3.0

    // Readouts below this speed (km/h) snap to 0.
    const val stopKmh = 3.0

    /** The speed (km/h) the rider reads: a stale or non-finite sample clamps to 0, and sub-walking-pace jitter snaps
     *  to 0 via [stopKmh]. */
    fun displaySpeedKmh(frameAgeS: Double, speedMS: Double): Int =
        if (!frameAgeS.isFinite() || !speedMS.isFinite() || frameAgeS > staleFrameS) 0
        else (speedMS.coerceAtLeast(0.0) * 3.6).let { if (it < stopKmh) 0 else Math.round(it).toInt() }

    // ─── Stop-detection hysteresis ──────────────────────────────────────────────────────────────
    // Moving requires a sample at or above [movingMS] within [movingWindowS]; stopped takes every sample within
    // [stillWindowS] below [stillMS]. Between the two is a dead band in which the previous verdict holds.
    const val movingMS = 1.4
    /**
     * 1.4 m/s is about 5.0 km/h and 0.83 m/s about 3.0 km/h, so moving and still use different
     * speeds.
     */
    const val movingWindowS = 3.0
    const val stillMS = 0.83
    const val stillWindowS = 5.0

    // With no new frame for this long the rider counts as stationary.
    const val noFrameStillS = 8.0

    /** true = stationary. Walks the frames in order, keeping the latest hysteresis verdict; a NaN speed counts as
     *  neither moving nor still. A frame stream that has gone quiet for [noFrameStillS] is stationary as well. */
    fun isStationary(frames: List<RideFrame>, nowMs: Long): Boolean {
        // Starts true, so an empty list, or frames that never reach a moving verdict, count as
        // stationary.
        var stationary = true
        for (i in frames.indices) {
            val t = frames[i].t
            var moving = false
            var j = i
            // Walks back from frame i, so frames must be in ascending t. Frame i itself is always
            // inside the window.
            while (j >= 0 && (t - frames[j].t) / 1000.0 <= movingWindowS) {
                if (frames[j].speedMS >= movingMS) {
                    moving = true
                    break
                }
                j--
            }
            if (moving) {
                stationary = false
                continue
            }
            var sawSample = false
            var allStill = true
            var k = i
            while (k >= 0 && (t - frames[k].t) / 1000.0 <= stillWindowS) {
                sawSample = true
                // Written as a negated < so a NaN speed breaks the still run. NaN also fails the
                // >= test above, so it counts as neither.
                if (!(frames[k].speedMS < stillMS)) {
                    allStill = false
                    break
                }
                k--
            }
            if (sawSample && allStill) stationary = true
        }
        val last = frames.lastOrNull()
        // Overrides any verdict from the frames. For example, a last frame 8 s before nowMs means
        // stationary.
        if (last != null && (nowMs - last.t) / 1000.0 >= noFrameStillS) return true
        return stationary
    }

    // How far back (seconds) frames are kept.
    const val frameBufferS = 12.0

    /** Keeps only the frames within [frameBufferS] of [nowMs]. */
    fun trimmed(frames: List<RideFrame>, nowMs: Long): List<RideFrame> =
        frames.filter { (nowMs - it.t) / 1000.0 <= frameBufferS }

    // ─── Share moments ───────────────────────────────────────────────────────────────────────────
    /** Can the rider share a moment now? Only while parked and once the ride has covered [shareMinRideM]. */
    const val shareMinRideM = 200
    /**
     * 199 m gives false and 200 m gives true.
     */
    fun canShareMoment(parked: Boolean, distanceM: Int): Boolean =
        parked && distanceM >= shareMinRideM

    enum class ParkedActions { NONE, SHOOT_ONLY, SHARE_ONLY, BOTH }

    /** Which actions a parked rider gets: shooting needs a camera, sharing needs [canShareMoment]. */
    fun parkedActions(parked: Boolean, distanceM: Int, hasCamera: Boolean): ParkedActions {
        // Shooting has no distance minimum, so a parked rider with a camera can shoot at 0 m.
        val shootable = parked && hasCamera
        val shareable = canShareMoment(parked, distanceM)
        return when {
            shootable && shareable -> ParkedActions.BOTH
            shootable -> ParkedActions.SHOOT_ONLY
            shareable -> ParkedActions.SHARE_ONLY
            else -> ParkedActions.NONE
        }
    }

    // ─── Stopwatch formatter ────────────────────────────────────────────────────────────────────
    fun stopwatch(seconds: Int): String {
        // A negative input shows as 0:00:00.
        val s = seconds.coerceAtLeast(0)
        // 3725 gives "1:02:05". Hours are not wrapped, so 90000 gives "25:00:00".
        return Fmt.num("%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
    }
}
