/*
 * Serializable career ride totals; every field defaults to 0, so fields missing from the input
 * decode as zero.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CareerBody(
    val rides: Long = 0L,
    val maxRideM: Long = 0L,
    val ascentM: Long = 0L,
    val loops: Long = 0L,
    val topSpeedKmh: Long = 0L,
    val nightRides: Long = 0L,
)
