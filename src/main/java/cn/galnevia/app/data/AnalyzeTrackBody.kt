/*
 * Holds a track's two endpoints and its whole-number and curviness metrics as a
 * kotlinx-serializable body.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeTrackBody(
    val start: AnalyzePt,
    val end: AnalyzePt,
    val distanceM: Int,
    val durationS: Int,
    val maxSpeedKmh: Int,
    val ascentM: Int,
    val curviness: Double,
)
