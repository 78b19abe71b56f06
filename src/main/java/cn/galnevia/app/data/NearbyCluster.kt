/*
 * Serializable name, count and lat/lon record; any missing field decodes to an empty string or
 * zero.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyCluster(
    val name: String = "",
    val count: Int = 0,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
)
