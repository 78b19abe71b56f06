package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * A member entry of a rally: public profile fields, live share fields and the
 * rally ride state. Every share-derived field is nullable because it is only
 * present when the server sends a live snapshot.
 */
@Serializable
data class RallyMember(
    val userId: String,
    val nickname: String = "",
    val avatarUrl: String? = null,
    val level: Int = 1,
    val levelTitle: String = "",
    val isMember: Boolean = false,
    val role: String = "member",
    val state: String = "riding",
    val rideState: String = "gathering",
    val arrivedAtMeet: Boolean = false,
    val sharing: Boolean = false,
    val coarse: Boolean = false,
    val needsHelp: Boolean? = null,
    // Whether the member's position is known (the coordinates below are then filled).
    val hasLocation: Boolean = false,
    // Seconds since the member's last update, plus live telemetry.
    val updatedAgoSec: Int? = null,
    val batteryPct: Int? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val speedKmh: Double? = null,
    val headingDeg: Double? = null,
    val accuracyM: Double? = null,
    // Ride progress relative to the route and the meeting point.
    val progressKm: Double? = null,
    val distToMeetKm: Double? = null,
    val behindKm: Double? = null,
    val behindMin: Double? = null,
    val behind: Boolean? = null,
) {
    /**
     * Exact, case-sensitive match on the server's role string. Any other value, including the
     * "member" default used when the payload omits role, reads as not the initiator. Role is
     * non-null, so this answer is available even without a live snapshot.
     */
    val isInitiator: Boolean get() = role == "initiator"

    /** Left the ride roster. */
    val isDetached: Boolean get() = rideState == "detached"

    /** True when there's a map fix AND this member keeps the live pin. */
    val mappable: Boolean get() = lat != null && lon != null && keepsPin
}
