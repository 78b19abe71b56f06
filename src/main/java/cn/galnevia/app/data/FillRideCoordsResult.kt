/*
 * Serializable result with three nullable flags; absent fields decode as null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FillRideCoordsResult(
    val ok: Boolean? = null,
    val meetFilled: Boolean? = null,
    val endFilled: Boolean? = null,
)
