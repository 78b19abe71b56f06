/*
 * Bundles four callbacks for ride interest, change, deletion and blocking; three of them receive
 * the ride id.
 */
package cn.galnevia.app.ui.rides

class RideActionEvents(
						   val onInterest: (rideId: String, dimension: Int, kept: Boolean) -> Unit, val onChanged: () -> Unit,
						   val onDeleted: (rideId: String) -> Unit, val onBlocked: (rideId: String) -> Unit)
