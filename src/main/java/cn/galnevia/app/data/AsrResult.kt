/*
 * Serializable text and millisecond duration, each taking its default when missing from input.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AsrResult(val text: String = "", val durationMs: Int = 0)
