/*
 * Pairs a total count with a ride list; decoding an empty object gives zero and no items.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyFirstRidesResponse(
    val total: Int = 0,
    val items: List<MyFirstRide> = emptyList(),
)
