/*
 * Serializable publish payload with title, polyline, optional duration, difficulty and ride
 * declaration; photoAssetIds defaults to null.
 */
package cn.galnevia.app.ui.offroad

import kotlinx.serialization.Serializable

@Serializable
data class OffroadPublishBody(
    val title: String,
    val polyline: String,
    val durationS: Int?,
    val declareOwnRide: Boolean,
    val difficulty: String,
    val photoAssetIds: List<String>? = null,
)
