/*
 * Serializable wrapper around a list of Checkin items, which decodes as an empty list when absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinsResponse(
    val items: List<Checkin> = emptyList(),
)
