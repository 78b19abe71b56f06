package cn.galnevia.app.ui.tracks

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.map.BaiduRotation
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.max

/**
 * Suspends until the SDK fires its initial `onMapLoaded`. The callback is registered once
 * per view (guarded by [TrackMapHost.registered]); if it already fired ([TrackMapHost.loaded]),
 * returns immediately. Bounded by a timeout so a surface that never loads can't hang the caller.
 */
internal suspend fun awaitMapLoaded(map: BaiduMap, host: TrackMapHost) {
    if (host.loaded.get()) return
    // compareAndSet registers the callback only once per host; later callers just wait on the same
    // signal.
    if (host.registered.compareAndSet(false, true)) {
        // loaded is set before the signal completes, so later calls take the early return instead
        // of suspending.
        map.setOnMapLoadedCallback { host.loaded.set(true); host.signal.complete(Unit) }
    }
    // On timeout this returns normally after 5000 ms, so the caller cannot tell a loaded map from
    // a stalled one.
    withTimeoutOrNull(5000) { host.signal.await() }
}

private fun BaiduMap.drawTrack(
    segs: List<List<LatLng>>,
    startIcon: BitmapDescriptor?,
    endIcon: BitmapDescriptor?,
    loopIcon: BitmapDescriptor? = null,
    // Faded full reference track drawn beneath |segs|.
    reference: List<LatLng>? = null,
    referenceWidthPx: Int = 0,
    maxSpeedMark: MaxSpeedMark? = null,
) {
    // clear() removes every overlay on this map, so each call redraws the whole scene from
    // scratch.
    clear()
    // Reference first, so the track overlay below draws on top of it.
    if (reference != null && reference.size >= 2) {
        // Width is forced to at least 1, because the default referenceWidthPx is 0.
        addOverlay(
            PolylineOptions()
                .points(decimate(reference))
                .width(referenceWidthPx.coerceAtLeast(1))
                .color(AppColors.brand.copy(alpha = 0.4f).toArgb()),
        )
    }
    var draw = segs.drawable()
    for (s in draw) {
        // Track ribbon.
        addOverlay(PolylineOptions().points(decimate(s)).width(18).color(AppColors.roadNational.toArgb()))
    }
    // Max-speed pin, only when there is a drawable segment to sit on.
    maxSpeedMark?.takeIf { draw.isNotEmpty() }?.let { mark ->
        addOverlay(MarkerOptions().position(mark.at).icon(mark.icon).anchor(mark.anchorX, 0.5f))
    }
    // Without an end icon, fall back to the raw segments when none is drawable.
    if (endIcon == null) draw = draw.ifEmpty { segs }
    // An empty draw list leaves only the reference and the ribbons, with no markers.
    val startSeg = draw.firstOrNull() ?: return
    val start = startSeg.firstOrNull() ?: return
    val finish = draw.last().last()
    // A closed loop gets a single loop marker instead of separate start and end markers.
    val closed = startIcon != null && endIcon != null && loopIcon != null &&
        draw.sumOf { it.size } >= 2 &&
        Endpoints.isClosedLoop(
            Endpoints.Pt(start.latitude, start.longitude),
            Endpoints.Pt(finish.latitude, finish.longitude),
            draw.flatMapTo(mutableListOf()) { s ->
                s.map { point -> Endpoints.Pt(point.latitude, point.longitude) }
            },
        )
    // A closed loop returns here, so the start and end markers are never added.
    if (closed) {
        addOverlay(
            MarkerOptions().position(start).icon(loopIcon).anchor(0.5f, 0.5f),
        )
        return
    }

    // Start marker: where you set off.
    if (startIcon != null) {
        addOverlay(MarkerOptions().position(start).icon(startIcon).anchor(0.5f, 0.5f))
    }
    // End marker: where the recording stopped.
    if (endIcon != null && finish != start) {
        addOverlay(MarkerOptions().position(finish).icon(endIcon).anchor(0.5f, 0.5f))
    }
}

// A danger-coloured dot marking a braking point.
private fun brakeDotIcon(density: Float): BitmapDescriptor {
    // coerceAtLeast(1) keeps createBitmap from getting a zero size. For example, 12 dp at density
    // 3 gives 36 px.
    val size = (BRAKE_DOT_DP * density).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val c = size / 2f
    val stroke = 2f * density
    // The stroke is centred on r, so its outer edge reaches r + density = c, the bitmap edge. At
    // density 3: size 36, c 18, r 15, stroke 6.
    val r = c - density
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.danger.toArgb() }
    canvas.drawCircle(c, c, r, fill)
    // Card-coloured ring around the dot.
    canvas.drawCircle(
        c, c, r,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            color = AppColors.card.toArgb()
        },
    )
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

// Maps a bearing (degrees) into the SDK's rotation space via BaiduRotation.
private fun sdkRotate(bearingDeg: Float): Float = BaiduRotation.rotateFor(bearingDeg)

/**
 * This is the great-circle length of the bounds diagonal, from corner to corner.
 */
private fun spanM(b: LatLngBounds): Double =
    TrackMath.haversine(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude)

/** Bounds of a point set, each axis padded to at least [MIN_BOUNDS_DEG]. */
private fun boundsOf(pts: List<LatLng>): LatLngBounds {
    // pts must be non-empty; pts[0] throws otherwise.
    var minLat = pts[0].latitude
    var maxLat = minLat
    var minLng = pts[0].longitude
    var maxLng = minLng
    for (p in pts) {
        if (p.latitude < minLat) minLat = p.latitude
        if (p.latitude > maxLat) maxLat = p.latitude
        if (p.longitude < minLng) minLng = p.longitude
        if (p.longitude > maxLng) maxLng = p.longitude
    }
    // Only axes narrower than MIN_BOUNDS_DEG are padded. For example, a 0.0001° span gets 0.0002
    // on each side, reaching 0.0005.
    val padLat = ((MIN_BOUNDS_DEG - (maxLat - minLat)) / 2).coerceAtLeast(0.0)
    val padLng = ((MIN_BOUNDS_DEG - (maxLng - minLng)) / 2).coerceAtLeast(0.0)
    return LatLngBounds.Builder()
        .include(LatLng(minLat - padLat, minLng - padLng))
        .include(LatLng(maxLat + padLat, maxLng + padLng))
        .build()
}

/**
 * Observes camera motion (and its end) for [MapScaleState], hides the SDK's own scale
 * control and forwards map touches to [events] when given.
 */
@Composable
fun rememberMapScale(mapView: TextureMapView, events: CameraEvents? = null): MapScaleState {
    val density = LocalDensity.current.density
    val state = remember(mapView, density) { MapScaleState(mapView, density) }
    // Keyed on state, so the listeners are set again when mapView or density produces a new state.
    DisposableEffect(state) {
        mapView.showScaleControl(false)
        mapView.map.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(status: MapStatus) {}

            // Only the overload that carries a reason forwards the move start; the plain overload
            // does nothing.
            override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
                events?.onMoveStart(reason)
            }

            override fun onMapStatusChange(status: MapStatus) {
                state.update(status)
            }

            // A final update on finish, so the state matches the resting camera before onMoveEnd.
            override fun onMapStatusChangeFinish(status: MapStatus) {
                state.update(status)
                events?.onMoveEnd()
            }
        })
        if (events != null) {
            mapView.map.setOnMapTouchListener { event -> events.onTouch(event) }
        }
        onDispose { }
    }
    return state
}

/** Thins a polyline by a fixed stride to about [MAX_DRAW_POINTS] points, always keeping the last one. */
private fun decimate(pts: List<LatLng>): List<LatLng> {
    if (pts.size <= MAX_DRAW_POINTS) return pts
    // The +1 keeps the stride output at or below MAX_DRAW_POINTS, with one more for the last
    // point. For example, 5000 points gives step 3, which keeps 1667 points plus the last.
    val step = pts.size / MAX_DRAW_POINTS + 1
    val out = ArrayList<LatLng>(MAX_DRAW_POINTS + 2)
    var i = 0
    while (i < pts.size) { out.add(pts[i]); i += step }
    // This is an identity check, so the last point is not added twice when the stride already
    // landed on it.
    if (out.lastOrNull() !== pts.last()) out.add(pts.last())
    return out
}

/** Whole track as one polyline, ignoring resume gaps. */
private fun List<TrackPoint>.toLatLng(): List<LatLng> = map { LatLng(it.lat, it.lon) }

/** Split on resume gaps so paused-recording jumps don't draw a straight chord. */
private fun List<TrackPoint>.toSegments(): List<List<LatLng>> {
    val segs = ArrayList<List<LatLng>>()
    var cur = ArrayList<LatLng>()
    for (p in this) {
        // A gap point starts a new segment and belongs to it. A gap on the first point creates no
        // empty segment.
        if (p.gap && cur.isNotEmpty()) { segs.add(cur); cur = ArrayList() }
        cur.add(LatLng(p.lat, p.lon))
    }
    if (cur.isNotEmpty()) segs.add(cur)
    return segs
}

/** Segments worth drawing: a lone point can't form a polyline, so >=2 only. */
private fun List<List<LatLng>>.drawable(): List<List<LatLng>> = filter { it.size >= 2 }

    private const val BRAKE_DOT_DP = 12f
    private const val BRAKE_LABEL_KEY = "wt.brakeLabel"
    /**
     * This evaluates to 15.0.
     */
    private val PIN_CLEAR_DP = max(28f, 30f) / 2.0
    private const val SANE_ZOOM_MIN = 13f
    private const val SANE_ZOOM_MAX = 20f
    /** Minimum span (deg) on each axis of fitted bounds. */
    private const val MIN_BOUNDS_DEG = 0.0005
    private const val FIT_MIN_SPAN_M = 200.0
    private const val COVER_MAX_MS = 6_000L
    private const val GESTURE_HOLD_MS = 10_000L
    private const val SETTLE_STEP_MS = 80L
    private const val SETTLE_TICKS = 24
    private const val HEADING_MIN_TURN_DEG = 5.0
    private const val IDLE_FIX_MAX_AGE_MS = 120_000L
    private const val PROVISIONAL_ZOOM = 18.3f
    private const val FOLLOW_ANIM_MS = 300
    private const val TIER_ANIM_MS = 600
    /** Polyline point cap for drawing (see [decimate]). */
    private const val MAX_DRAW_POINTS = 2000

    /** 最高速标的圆点直径（dp）。 */
    private const val MAX_MARK_DOT_DP = 12f
    /** 最高速标的 dot↔label 间隙（dp）。 */
    private const val MAX_MARK_GAP_DP = 4f
    /** 最高速标的标签胶囊水平衬距（dp），每侧。 */
    private const val MAX_MARK_LABEL_PAD_DP = 6f
    /** 最高速标的标签胶囊高度（dp）。 */
    private const val MAX_MARK_LABEL_H_DP = 20f

/**
 * Bitmap for the max-speed marker (dot plus label chip), and the dot's anchor X in [0,1].
 * The label side comes from [MaxSpeedLabelLayout].
 */
private fun maxSpeedMarkIcon(
    kmh: Int,
    density: Float,
    preferLeft: Boolean,
    // Pins already on the map with their dp x-extents; the label picks a side clear of them
    // (see [MaxSpeedLabelLayout]).
    pinsDp: List<Pair<Float, Float>> = emptyList(),
): Pair<BitmapDescriptor, Float> {
    fun dp(v: Float): Float = v * density

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AppColors.ink.toArgb()
        textSize = dp(11f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    val label = "最高 $kmh km/h"
    val dot = dp(MAX_MARK_DOT_DP)
    val labelW = paint.measureText(label) + dp(MAX_MARK_LABEL_PAD_DP) * 2f
    val labelH = dp(MAX_MARK_LABEL_H_DP)
    // The layout works in dp, so the pixel sizes are divided back by density.
    val placement = MaxSpeedLabelLayout.place(
        preferLeft, labelW / density, labelH / density, MAX_MARK_DOT_DP, pinsDp, PIN_CLEAR_DP.toFloat(),
    )
    val labelOnLeft = placement.labelOnLeft
    val gap = dp(placement.gapDp)
    // The extra 2 px leave a 1 px margin on each side, which matches the 1f offsets used for the
    // dot and the label.
    val bitmapW = (dot + gap + labelW).toInt() + 2
    val bitmapH = labelH.toInt() + 2
    val bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cy = bitmapH / 2f

    // Dot fixed at one end; label capsule on the other, separated by the gap.
    val dotCx = if (labelOnLeft) bitmapW - dot / 2f - 1f else dot / 2f + 1f
    // With the label on the right it starts at the dot's right edge (dot + 1) plus the gap. At
    // density 3 and dot 36 px, that is 37 + gap.
    val labelLeft = if (labelOnLeft) 1f else dot / 2f + dotCx + gap
    val labelRight = labelLeft + labelW
    val labelRect = RectF(labelLeft, cy - labelH / 2f + 1f, labelRight, cy + labelH / 2f - 1f)
    canvas.drawRoundRect(
        labelRect, dp(6f), dp(6f),
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.card.toArgb() },
    )
    canvas.drawRoundRect(
        labelRect, dp(6f), dp(6f),
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Keeps the outline at least 1 px wide on low-density screens.
            strokeWidth = density.coerceAtLeast(1f)
            color = AppColors.line.toArgb()
        },
    )
    // Offsetting the baseline by -(descent + ascent) / 2 centres the glyphs vertically on cy.
    canvas.drawText(label, labelRect.centerX(), cy - (paint.descent() + paint.ascent()) / 2f, paint)

    // Dot: solid ink with a card ring, like brakeDotIcon.
    val r = dot / 2f - density
    canvas.drawCircle(dotCx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = AppColors.ink.toArgb()
    })
    canvas.drawCircle(dotCx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = AppColors.card.toArgb()
    })

    // The anchor X is the dot centre as a fraction of the width, so the marker sits on the dot and
    // not on the label. For example, dotCx 19 in a 200 px bitmap gives 0.095.
    return BitmapDescriptorFactory.fromBitmap(bitmap) to (dotCx / bitmapW)
}
