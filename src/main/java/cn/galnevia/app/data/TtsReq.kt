/*
 * Serializable request pairing a voice with text; neither field has a default, so decoding
 * requires both.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TtsReq(
    val voice: String,
    val text: String
)
