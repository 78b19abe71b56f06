/*
 * Holds one serializable first-ride record; every property has a default, so decoding succeeds
 * when fields are absent from input.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FirstRide(
    val claimed: Boolean = false,
    val name: String = "",
    val date: String? = null,
    val anonymous: Boolean = false,
    val author: Boolean = false,
    val mine: Boolean = false,
    val canShowName: Boolean = false,
    val line: String = "",
)
