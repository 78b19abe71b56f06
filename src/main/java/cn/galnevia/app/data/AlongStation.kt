package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * name and km are required fields; lat and lon may be absent and then stay null.
 */
@Serializable
data class AlongStation(
    val name: String,
    val km: Int,
    @Serializable(with = LenientCoordSerializer::class)
    val lat: Double? = null,
    @Serializable(with = LenientCoordSerializer::class)
    val lon: Double? = null,
) {
    /**
     * True only when lat/lon are non-null and not both 0.0.
     */
    val hasCoord: Boolean get() = lat != null && lon != null && (lat != 0.0 || lon != 0.0)
}
