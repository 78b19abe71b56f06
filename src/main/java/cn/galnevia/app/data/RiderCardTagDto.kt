/*
 * Serializable tag with an id and level, listed inside RiderCardPut.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RiderCardTagDto(
    val id: String,
    val level: Int,
)
