/*
 * Serializable record of an index, coordinates, a distance, a road label defaulting to "national"
 * and an optional name.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NavRoadSwitch(
    val viaIndex: Int = 0,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val atDistM: Int = 0,
    val road: String = "national",
    val name: String? = null,
)
