package cn.galnevia.app.ui.share

import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.RideMotion

/**
 * A default card has an empty shape and draws no elevation, so neither pin nor profile shows.
 */
data class RideCardData(
    val kind: RideCardKind,
    val title: String,
    // Epoch millis for the timestamp.
    val atMs: Long,
    val distanceM: Int,
    val durationS: Int,
    val avgSpeedKmh: Int,
    val ascentM: Int,
    val maxSpeedKmh: Int,
    // Altitude; NaN when unknown.
    val altitudeM: Double = Double.NaN,
    val pauseCount: Int? = null,
    val shapePolyline: RideCardShape = RideCardShape(),
    val showSpeed: Boolean = false,
    val elevation: ElevationProfile? = null,
    // When false, the elevation is not drawn (see [elevationShown]).
    val showElevation: Boolean = false,
    // Epoch millis of the ride's start; null when unknown.
    val startMs: Long? = null,
    val motion: RideMotion? = null,
) {
    /** Elevation to DRAW, honouring [showElevation]. */
    val elevationShown: ElevationProfile? get() = if (showElevation) elevation else null

    /** Shape to draw, taken from [shapePolyline]. */
    val shape: String get() = shapePolyline.polyline

    /**
     * Is 1 when no shape is given.
     */
    val shapeSegments: Int get() = shapePolyline.segments

    /** Start pin drawn only for a non-empty whole-ride shape; the end pin
     *  additionally needs a saved ride. */
    val startPin: Boolean get() = shape.isNotEmpty() && shapePolyline.wholeRide

    /**
     * Only a SAVED card gets an end pin; a RIDING card shows at most the start pin.
     */
    val endPin: Boolean get() = startPin && kind == RideCardKind.SAVED
}
