/*
 * Serializable phase record with a color, an end time, and an optional countdown end.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruisePhaseDto(
    val color: String = "",
    val endsAtMs: Long = 0L,
    val countdownEndsAtMs: Long? = null,
)
