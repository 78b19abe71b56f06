/*
 * Serializable record of one ride; every field except routeId and title has a default, so decoded
 * JSON may omit them.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyFirstRide(
    val routeId: String,
    val title: String,
    val date: String = "",
    val dateText: String = "",
    val anonymous: Boolean = false,
    val author: Boolean = false,
    val canShowName: Boolean = false,
)
