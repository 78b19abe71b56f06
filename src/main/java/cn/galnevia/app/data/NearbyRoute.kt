package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Route summary returned by the nearby-routes listing.
 */
@Serializable
data class NearbyRoute(
    val id: String,
    val title: String,
    val distanceM: Int = 0,
    val durationS: Int = 0,
    val thumbPolyline: String? = null,
    val distanceKm: Double = 0.0,
    val anchorLat: Double? = null,
    val anchorLon: Double? = null,
    val bubbleName: String? = null,
    @Serializable(with = DifficultySerializer::class)
    val difficulty: Difficulty = Difficulty.medium,
    val tags: List<String> = emptyList(),
    val replicateCount: Int = 0,
    val authorIsSystem: Boolean = false,
    val awaitingFirstRide: Boolean = false,
    val curvy: Boolean? = null,
    val surface: String? = null,
    val geometry: String? = null,
    val outline: RouteOutline? = null,
)
