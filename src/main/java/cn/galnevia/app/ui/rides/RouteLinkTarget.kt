/*
 * Two link targets, each carrying the current route id and optional meet coordinates; only Ride
 * adds a ride id.
 */
package cn.galnevia.app.ui.rides

sealed interface RouteLinkTarget {
    data class Compose(val currentRouteId: String?, val meetLat: Double?, val meetLon: Double?) : RouteLinkTarget
    data class Ride(val rideId: String, val currentRouteId: String?, val meetLat: Double?, val meetLon: Double?) : RouteLinkTarget
}
