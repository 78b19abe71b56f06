package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the payload and then take those values; id, title,
 * travelMode, distanceM, durationS and difficulty have none, so decoding fails without them.
 * travelMode and difficulty use their own serializers. showsOutline has no backing field, so it is
 * never serialized and always follows geometry.
 */
@Serializable
data class RouteSummary(
    val id: String,
    val title: String,
    @Serializable(with = TravelModeSerializer::class)
    val travelMode: TravelMode,
    val distanceM: Int,
    val durationS: Int,
    @Serializable(with = DifficultySerializer::class)
    val difficulty: Difficulty,
    val tags: List<String> = emptyList(),
    val regionName: String = "",
    val authorName: String? = null,
    val authorAvatarUrl: String? = null,
    val authorUserId: String? = null,
    val authorLevel: Int = 1,
    val authorLevelTitle: String = "",
    val authorIsMember: Boolean = false,
    val authorIsSystem: Boolean = false,
    val favoriteCount: Int = 0,
    // Whether the signed-in user has favorited this route.
    val favoritedByMe: Boolean = false,
    val delisted: Boolean = false,
    val vehicleType: String? = null,
    val replicateCount: Int = 0,
    val checkinCount: Int = 0,
    val likeCount: Int? = null,
    val dislikeCount: Int? = null,
    val coverUrl: String? = null,
    // Encoded polyline used for the card thumbnail.
    val thumbPolyline: String? = null,
    val nearKm: Double? = null,
    val tier: Int? = null,
    val curves: RouteCurves? = null,
    val curvy: Boolean? = null,
    val surface: String? = null,
    // Geometry state of the route; "outline" means only the outline is shown.
    val geometry: String? = null,
    val outline: RouteOutline? = null,
    val awaitingFirstRide: Boolean = false,
) {

    /** True when [geometry] is "outline". */
    val showsOutline: Boolean get() = geometry == "outline"

}
