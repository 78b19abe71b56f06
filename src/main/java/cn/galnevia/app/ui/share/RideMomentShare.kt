package cn.galnevia.app.ui.share

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackTrim
import cn.galnevia.app.ui.common.WtType

const val MAX_SPEED_CARD_DISCLAIMER =
    "最高时速为设备定位读数 · 野径不鼓励超速行驶,请注意行车安全"

const val MAX_SPEED_TOGGLE_NOTE =
    "野径 GalneVia 不鼓励超速、竞速行驶。"

private val cardBrandStyle = WtType.headline.copy(fontWeight = FontWeight.Bold)
private val cardTitleStyle = WtType.title.copy(fontWeight = FontWeight.Bold)
private val cardKmStyle = WtType.rideDistance
private val cardStatValueStyle = WtType.body.copy(
    fontWeight = FontWeight.Bold,
    // 数字列齐对：时间 / 均速的改变不致数字宽度抖动。
    fontFeatureSettings = "tnum"
)

private val CARD_WIDTH = 340.dp

/** Note shown in place of the track when the card has no path to draw. */
internal fun shapeNote(d: RideCardData): String? = when {
    // Only an empty shape gets this note; any non-empty shape returns null, so the track is drawn
    // instead.
    d.shape.isEmpty() -> "这趟太短,不附轨迹图"
    else -> null
}

/**
 * The share track in render-ready form: the polyline, how many trimmed segments it
 * retains, and whether it covers the whole ride. Falls back to the default shape when
 * no share shape can be built from [points].
 */
fun rideCardShape(points: List<TrackPoint>): RideCardShape {
    // A null share shape returns the default RideCardShape instead of failing, so callers always
    // get a shape to render.
    val shape = TrackTrim.shareShape(points) ?: return RideCardShape()
    return RideCardShape(
        polyline = polylineOf(shape.points),
        segments = shape.segments,
        wholeRide = TrackTrim.shapeIsWholeRide(shape),
    )
}

private fun polylineOf(thin: List<TrackPoint>): String =
    TrackMath.polyline(thin, 600)
