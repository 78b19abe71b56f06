/*
 * Names where entries come from: a local import or a route, each by id.
 */
package cn.galnevia.app.ui.offroad

sealed interface OffroadEntriesSource {
    data class Local(
        val importId: String,
    ) : OffroadEntriesSource

    data class Route(
        val routeId: String,
    ) : OffroadEntriesSource
}
