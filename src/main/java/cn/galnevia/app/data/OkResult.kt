/*
 * Serializable success flag; decoding a payload without ok yields true.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResult(val ok: Boolean = true)
