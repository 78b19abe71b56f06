package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyMember

// The order of the checks is the priority: SOS, then off route, then stale, then parked.
object TeamStatusPolicy {
    fun of(m: RallyMember, departed: Boolean, agoSec: Int?, slowHeldSec: Int, atMeet: Boolean = false): TeamStatus = when {
        m.needsHelp == true -> TeamStatus.SOS
        // Before departure, an off-route member falls through to the later checks.
        departed && m.state == "off_route" -> TeamStatus.OFF_ROUTE
        // A non-null agoSec overrides updatedAgoSec, and only more than 120 s counts as stale, so
        // exactly 120 does not.
        m.state == "lost" || (agoSec ?: m.updatedAgoSec)?.let { it > STALE_AFTER_SEC } == true -> TeamStatus.STALE
        // At the meeting point or after arrival a member is never shown as parked.
        atMeet || m.state == "arrived" -> TeamStatus.MOVING
        m.state == "stopped" -> TeamStatus.PARKED
        slowHeldSec > PARKED_HOLD_SEC -> TeamStatus.PARKED
        else -> TeamStatus.MOVING
    }
    const val STALE_AFTER_SEC = 120
    const val SERVER_STOPPED_SEC = 300
    const val PARKED_HOLD_SEC = 60
    const val PARKED_BELOW_KMH = 3.0
}
