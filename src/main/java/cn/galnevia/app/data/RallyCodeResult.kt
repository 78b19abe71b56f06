/*
 * Serializable result with four nullable fields defaulting to null, so decoding tolerates missing
 * keys.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyCodeResult(
    val code: String? = null,
    val watchUrl: String? = null,
    val disabled: Boolean? = null,
    val notice: String? = null
)
