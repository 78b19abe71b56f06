/*
 * Holds a rider's public profile summary for kotlinx serialization; only userId is required, and
 * every other field falls back to its default when absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * A missing totalKm or provinces decodes as null, while a missing level decodes as 0.
 */
@Serializable
data class RiderPublicCard(
    val userId: String,
    val nickname: String = "",
    val avatarUrl: String? = null,
    val level: Int = 0,
    val levelTitle: String? = null,
    val isMember: Boolean = false,
    val tags: List<RiderCardTagDto> = emptyList(),
    val vehicleName: String? = null,
    val totalKm: Int? = null,
    val provinces: Int? = null
)
