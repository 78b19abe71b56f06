/*
 * Serializable wrapper for a list of NearbyRoute; a missing items field decodes as an empty list.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyResponse(
    val items: List<NearbyRoute> = emptyList(),
)
