/*
 * Serializable wrapper for a list of NearbyCluster; a missing items field decodes as an empty
 * list.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyClustersResponse(
    val items: List<NearbyCluster> = emptyList(),
)
