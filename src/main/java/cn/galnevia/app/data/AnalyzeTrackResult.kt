/*
 * Holds the result of analysing a track as a serializable value whose fields are all optional.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input that lacks any key.
 */
@Serializable
data class AnalyzeTrackResult(
    val title: String? = null,
    val startName: String? = null,
    val endName: String? = null,
    val tags: List<String>? = null,
    val difficulty: String? = null,
    val summary: String? = null,
    val source: String? = null,
    val warnings: List<String>? = null,
)
