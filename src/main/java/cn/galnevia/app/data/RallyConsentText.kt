/*
 * Serializable triple of strings; none has a default, so decoding requires every key present.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyConsentText(val version: String, val text: String, val sha256: String)
