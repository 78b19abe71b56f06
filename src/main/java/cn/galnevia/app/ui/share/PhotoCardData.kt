/*
 * Maps ride card data into photo-card fields and drops stats that would be empty. Ascent is kept
 * only when there is an elevation profile, lean angles only when lean is recorded and one side is
 * above zero, and max speed only when positive. Altitude extremes are derived from the profile
 * each time they are read.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.RideMotion

import kotlin.math.roundToInt

/** Photo-card input built from a [RideCardData]. */
data class PhotoCardData(
    val startMs: Long,
    val durationS: Int,
    val distanceM: Int,
    val shapePolyline: String = "",
    val startPin: Boolean = false,
    val endPin: Boolean = false,
    val ascentM: Int? = null,
    val profile: ElevationProfile? = null,
    val avgBpm: Int? = null,
    val leanLeftDeg: Int? = null,
    val leanRightDeg: Int? = null,
    val maxSpeedKmh: Int? = null,
) {
    // Max/min altitude of the profile, rounded to whole metres.
    val maxAltM: Int? get() = profile?.maxM?.roundToInt()
    val minAltM: Int? get() = profile?.minM?.roundToInt()
    companion object {
        // startMs falls back to atMs when absent, and avgBpm is always null. For example, hasLean
        // with left 0 and right 12 keeps both, giving 0 and 12.
        fun from(d: RideCardData) = PhotoCardData(
            startMs = d.startMs ?: d.atMs,
            durationS = d.durationS,
            distanceM = d.distanceM,
            shapePolyline = d.shape,
            startPin = d.startPin,
            endPin = d.endPin,
            ascentM = d.ascentM.takeIf { d.elevation != null },
            profile = d.elevation,
            avgBpm = null,
            leanLeftDeg = d.motion?.takeIf { it.hasLean && (it.leftDeg > 0 || it.rightDeg > 0) }?.leftDeg,
            leanRightDeg = d.motion?.takeIf { it.hasLean && (it.leftDeg > 0 || it.rightDeg > 0) }?.rightDeg,
            maxSpeedKmh = d.maxSpeedKmh.takeIf { it > 0 },
        )
    }
}
