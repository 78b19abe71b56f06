/*
 * Serializable club-creation payload; both badge fields are optional and default to null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ClubCreateBody(
    val name: String,
    val intro: String,
    val cityRegionId: String,
    val badgeAssetId: String? = null,
    val badgePreset: Int? = null,
)
