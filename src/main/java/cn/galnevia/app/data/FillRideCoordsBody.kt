/*
 * Serializable body of four optional coordinates; any omitted one stays null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FillRideCoordsBody(
    val meetLat: Double? = null,
    val meetLon: Double? = null,
    val endLat: Double? = null,
    val endLon: Double? = null,
)
