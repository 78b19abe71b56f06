/*
 * Carries a serializable result with optional final end coordinates, time, remaining changes and
 * status flags.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any key.
 */
@Serializable
data class RallyFinalEndResult(
    val ok: Boolean? = null,
    val finalEndLat: Double? = null,
    val finalEndLon: Double? = null,
    val finalEndAt: String? = null,
    val finalEndChangesLeft: Int? = null,
    val unchanged: Boolean? = null,
    val disabled: Boolean? = null,
    val notice: String? = null,
)
