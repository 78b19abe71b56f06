package cn.galnevia.app.ui.rides

import cn.galnevia.app.data.RideInvite

/**
 * Which coordinates the ride owner can still fill, and whether the route can be linked.
 *
 * @property fillMeet The ride has a rally, its meet point lacks coordinates and it is not on the road.
 * @property fillEnd The ride has a rally and a named end point that lacks coordinates.
 * @property linkRoute The ride is not marked as on the road.
 */
data class RideOwnerFixes(
    val fillMeet: Boolean,
    val fillEnd: Boolean,
    val linkRoute: Boolean,
) {
    companion object {
        /** Derives the fixes the given [ride] still needs. */
        fun of(ride: RideInvite): RideOwnerFixes {
            val rallied = ride.rallyFull != null
            // Only an explicit true counts as on the road; null is treated as not.
            val loop = ride.rallyOnTheRoad == true
            // A null in either coordinate counts as unfilled; a blank or null end point never
            // needs filling.
            return RideOwnerFixes(
                fillMeet = rallied && (ride.meetLat == null || ride.meetLon == null) && !loop,
                fillEnd = rallied &&
                    !ride.endPoint.isNullOrBlank() &&
                    (ride.endLat == null || ride.endLon == null),
                linkRoute = !loop,
            )
        }
    }
}
