package cn.galnevia.app.data

/**
 * Picks a "nice" round distance for the map scale bar so the bar reads
 * 50 m / 200 m / 1 km rather than an arbitrary metres-per-dp slice.
 */
object MapScale {
    val STEPS_M = doubleArrayOf(
        10.0, 20.0, 50.0, 100.0, 200.0, 500.0,
        1_000.0, 2_000.0, 5_000.0, 10_000.0, 20_000.0, 50_000.0,
        100_000.0, 200_000.0, 500_000.0, 1_000_000.0,
    )
    const val MIN_W_DP = 18.0
    const val MAX_W_DP = 90.0

    data class Pick(val distM: Double, val widthDp: Double)

    /**
     * Picks the largest step whose bar fits in 90 dp; e.g. 5 m/dp gives 200 m at 40 dp, since 500
     * m would need 100 dp.
     */
    fun nice(metersPerDp: Double): Pick {
        var best = STEPS_M[0]
        var bestPx = best / metersPerDp
        for (d in STEPS_M) {
            val px = d / metersPerDp
            if (px <= MAX_W_DP) {
                best = d
                bestPx = px
            } else break
        }
        /**
         * If even 10 m exceeds 90 dp, or a width falls below 18 dp, clamping makes the width
         * differ from distance.
         */
        return Pick(best, bestPx.coerceIn(MIN_W_DP, MAX_W_DP))
    }

    fun label(distM: Double): String =
        if (distM >= 1000) "${(distM / 1000).toInt()}公里" else "${distM.toInt()}米"
}
