/*
 * Models a map pin as a keyed coordinate with its artwork and an action that holds either a route
 * id or a cluster coordinate.
 */
package cn.galnevia.app.ui.map

data class HomePin(val key: String, val lat: Double, val lon: Double, val art: HomePinArt, val action: Action) {
    sealed interface Action {
        data class Route(val id: String) : Action
        data class Cluster(val lat: Double, val lon: Double) : Action
    }
}
