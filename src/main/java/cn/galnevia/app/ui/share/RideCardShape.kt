/*
 * Route shape for a card; RideCardData pins its start only when the polyline is non-empty and
 * wholeRide is true.
 */
package cn.galnevia.app.ui.share

data class RideCardShape(
    val polyline: String = "",
    val segments: Int = 1,
    val wholeRide: Boolean = false,
)
