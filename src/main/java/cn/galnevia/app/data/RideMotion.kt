package cn.galnevia.app.data

/** The motion facts of a finished ride: lean angles and hard acceleration / braking counts. */
data class RideMotion(
    val hasLean: Boolean = false,
    val leftDeg: Int = 0, val rightDeg: Int = 0,
    val hardAccel: Int = 0, val hardBrake: Int = 0,
) {
    /**
     * of() caps each angle after displayDeg, so a displayed 70 becomes 55.
     */
    companion object {
        val EMPTY = RideMotion()
        /** Derive the motion facts from an already-computed [RideStats], lean angles capped at 55°. */
        fun of(s: RideStats) = RideMotion(
            hasLean = s.hasLean,
            leftDeg = minOf(55, RideStats.displayDeg(s.maxLeftDeg)),
            rightDeg = minOf(55, RideStats.displayDeg(s.maxRightDeg)),
            hardAccel = s.hardAccel, hardBrake = s.hardBrake,
        )
    }
}
