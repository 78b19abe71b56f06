/*
 * Serializable distance summary with growth, level and title, plus optional career and count
 * extras.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys.
 */
@Serializable
data class DistanceResult(
    val totalDistanceM: Long = 0,
    val growth: Int = 0,
    val level: Int = 0,
    val levelTitle: String = "",
    val nextGrowth: Int? = null,
    val career: CareerBody? = null,
    val firstRideCount: Int? = null,
    val rallyCompleted: Int? = null,
)
