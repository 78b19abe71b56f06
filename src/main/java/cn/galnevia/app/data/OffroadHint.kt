/*
 * kotlinx.serialization model pairing a hint's text with its note.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OffroadHint(val text: String, val note: String)
