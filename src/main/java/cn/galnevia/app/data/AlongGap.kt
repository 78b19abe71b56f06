/*
 * Serializable gap record with required text; fromKm, toKm, gapKm and lastStation are nullable and
 * default to null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AlongGap(
    val text: String,
    val fromKm: Int? = null,
    val toKm: Int? = null,
    val gapKm: Int? = null,
    @Serializable(with = AlongLastStationLenientSerializer::class)
    val lastStation: AlongLastStation? = null,
)
