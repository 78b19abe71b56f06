/*
 * Holds the route summaries of a favorites list, defaulting to an empty list when the field is
 * absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val items: List<RouteSummary> = emptyList(),
)
