/*
 * Picks a ride's meet or end point by isMeet.
 */
package cn.galnevia.app.ui.rides

import cn.galnevia.app.data.RideInvite

data class RideCoordFill(
    val ride: RideInvite,
    val isMeet: Boolean,
) {
    /**
     * A missing end point gives an empty name.
     */
    val name: String
        get() = if (isMeet) ride.meetPoint else (ride.endPoint ?: "")
}
