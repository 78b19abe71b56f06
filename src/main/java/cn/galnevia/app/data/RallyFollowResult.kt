/*
 * Serializable record of four optional fields, each null when its key is missing.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyFollowResult(
    val ok: Boolean? = null,
    val rideState: String? = null,
    val disabled: Boolean? = null,
    val notice: String? = null,
)
