package cn.galnevia.app.ui.rides

import cn.galnevia.app.data.RideInvite

/**
 * Holds a just-created ride so the ride page can open it from memory, keyed by its id.
 */
object RidePageSeed {
    /**
     * One seed per id; putting the same id again replaces the earlier ride.
     */
    private val seeds = hashMapOf<String, RideInvite>()

    /** Remembers [ride] for the page keyed by its id. */
    fun put(ride: RideInvite) {
        seeds[ride.id] = ride
    }

    /** Hands over the seeded ride exactly once, or null when none is held for [rideId]. */
    fun take(rideId: String): RideInvite? = seeds.remove(rideId)
}
