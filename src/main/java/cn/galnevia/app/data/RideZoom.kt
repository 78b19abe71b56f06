package cn.galnevia.app.data

object RideZoom {
    /** Map scale bar length for each tier, metres. */
    val SCALE_M = intArrayOf(100, 200, 500, 1000)

    /** Target scale for each tier. */
    val TARGET_MPD = doubleArrayOf(1.2, 2.4, 6.0, 12.0)

    /** Smoothed km/h a tier must hold to be earned (index 0 unused). */
    val UP_KMH = doubleArrayOf(0.0, 15.0, 35.0, 65.0)

    /** Smoothed km/h below which a tier is lost (index 0 unused). */
    val DOWN_KMH = doubleArrayOf(0.0, 10.0, 28.0, 55.0)

    /**
     * A run up to 1 ms short of a hold still counts as held.
     */
    const val HOLD_EPS_S = 0.001

    /**
     * Dropping needs twice the hold of climbing. Together with the lower down gates, this keeps
     * the tier from flapping.
     */
    const val DOWN_HOLD_S = 6.0

    const val UP_HOLD_S = 3.0

    const val SMOOTH_WINDOW_S = 5.0

    /**
     * This must be at least DOWN_HOLD_S, since held runs are measured only over retained samples.
     */
    const val HISTORY_S = 12.0

    const val TIERS = 4

    /**
     * Next zoom tier. Climbs to the highest tier whose gate the smoothed speed has
     * held for [UP_HOLD_S]; otherwise drops while the speed has stayed below the
     * current tier's down gate for [DOWN_HOLD_S].
     */
    fun nextTier(
        current: Int,
        samples: List<ZoomSample>,
        staleFix: Boolean,
    ): Int {
        var tier = current.coerceIn(0, TIERS - 1)
        // A stale fix or an empty history keeps the current tier.
        if (staleFix || samples.isEmpty()) return tier

        val smooth = DoubleArray(samples.size) { smoothedAt(samples, it) }

        // The highest tier is tried first, so a fast run can skip tiers in a single step.
        for (k in (TIERS - 1) downTo (tier + 1)) {
            val gate = UP_KMH[k]
            if (heldS(samples, smooth) { it >= gate } >= UP_HOLD_S - HOLD_EPS_S) {
                return k
            }
        }
        // This may drop several tiers in one call, each checked against the same history.
        while (tier > 0) {
            val gate = DOWN_KMH[tier]
            if (heldS(samples, smooth) { it < gate } < DOWN_HOLD_S - HOLD_EPS_S) break
            tier--
        }
        return tier
    }

    fun offer(
        samples: List<ZoomSample>,
        nowMs: Long,
        frameAgeS: Double?,
        kmh: Double,
    ): List<ZoomSample> {
        // Fail closed: a missing age must never be read as a fresh fix.
        val fresh = frameAgeS != null && frameAgeS.isFinite() && frameAgeS <= 3.0
        // A stale or unknown-age frame adds nothing, but old samples are still trimmed.
        val next = if (fresh) samples + ZoomSample(nowMs, kmh) else samples
        return trimmed(next, nowMs)
    }

    /**
     * Median of the speeds within [SMOOTH_WINDOW_S] seconds up to sample [i].
     */
    fun smoothedAt(samples: List<ZoomSample>, i: Int): Double {
        val t = samples[i].t
        val window = ArrayList<Double>()
        var k = i
        // The window always contains sample i. It also takes every earlier sample within five
        // seconds of it.
        while (k >= 0 && (t - samples[k].t) / 1000.0 <= SMOOTH_WINDOW_S) {
            window.add(samples[k].kmh)
            k--
        }
        window.sort()
        // For an even count this takes the lower median: [10, 20, 30, 40] gives 20.
        return window[(window.size - 1) / 2]
    }

    /** Seconds spanned by the run matching [ok] that ends at the newest sample; -1 when the newest does not match. */
    private fun heldS(
        samples: List<ZoomSample>,
        smooth: DoubleArray,
        ok: (Double) -> Boolean,
    ): Double {
        val last = samples.size - 1
        // -1 fails both hold tests. A single matching sample gives 0.
        if (!ok(smooth[last])) return -1.0
        var since = samples[last].t
        var k = last - 1
        while (k >= 0 && ok(smooth[k])) {
            since = samples[k].t
            k--
        }
        return (samples[last].t - since) / 1000.0
    }

    fun trimmed(
        samples: List<ZoomSample>,
        nowMs: Long,
    ): List<ZoomSample> = samples.filter { (nowMs - it.t) / 1000.0 <= HISTORY_S }
}
