/*
 * A target is either a route id or a named latitude and longitude.
 */
package cn.galnevia.app.ui.rally

sealed interface RunTarget {
    data class Route(val routeId: String) : RunTarget
    data class Destination(val lat: Double, val lon: Double, val name: String) : RunTarget
}
