/*
 * Serializable payload holding a polyline string, an optional title and an optional durationS.
 */
package cn.galnevia.app.ui.offroad

import kotlinx.serialization.Serializable

@Serializable
data class ImportCheckBody(
    val polyline: String,
    val title: String?,
    val durationS: Int?,
)
