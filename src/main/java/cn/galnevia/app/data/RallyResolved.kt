/*
 * Carries ride meeting details as a kotlinx.serialization data class.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that omits any key still decodes.
 */
@Serializable
data class RallyResolved(
    val rideId: String? = null,
    val title: String? = null,
    val meetPoint: String? = null,
    val meetTime: String? = null,
    val disabled: Boolean? = null,
    val notice: String? = null
)
