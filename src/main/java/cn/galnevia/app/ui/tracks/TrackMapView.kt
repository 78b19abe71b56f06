/*
 * Draws recorded tracks on a Baidu map and steers the live camera, blue dot and compass while
 * riding. Track points are split at resume gaps, thinned, then drawn after a full clear as a faded
 * reference, a ribbon per segment, a max-speed pin and start, end or loop markers. The live
 * functions share single-slot arrays (mapBearing, courseDeg, compassDeg, dotAtMs, idleCoord) and
 * Compose State holders, so a value one call writes is what the next call reads. updateCourse sets
 * the course, follow turns the map via applyBearing, animates the camera and refreshes the arrow,
 * and compassFollowStep gates follow on cameraReady. The DisposableEffect helpers wire gestures,
 * lifecycle, compass and start-screen location, each returning its cleanup object.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.galnevia.app.data.RideZoom
import cn.galnevia.app.data.TrackCamera
import cn.galnevia.app.ui.map.BlueDotData
import cn.galnevia.app.ui.map.DeviceHeading
import cn.galnevia.app.ui.map.FollowIssuer
import com.baidu.location.LocationClient
import com.baidu.mapapi.map.MapStatusUpdateFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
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
    // compareAndSet lets only the first caller install the callback; any later or concurrent
    // caller just awaits the same shared signal.
    if (host.registered.compareAndSet(false, true)) {
        map.setOnMapLoadedCallback { host.loaded.set(true); host.signal.complete(Unit) }
    }
    // The timeout result is discarded, so after 5000 ms the caller carries on as if loaded; loaded
    // stays false and a later call waits on the same signal again without registering twice.
    withTimeoutOrNull(5000) { host.signal.await() }
}

/**
 * Each call starts from an empty map, and the order of addOverlay calls sets the stacking:
 * reference, ribbons, max-speed pin, then the endpoint markers.
 */
internal fun BaiduMap.drawTrack(
    segs: List<List<LatLng>>,
    startIcon: BitmapDescriptor?,
    endIcon: BitmapDescriptor?,
    loopIcon: BitmapDescriptor? = null,
    // Faded full reference track drawn beneath |segs|.
    reference: List<LatLng>? = null,
    referenceWidthPx: Int = 0,
    maxSpeedMark: MaxSpeedMark? = null,
) {
    clear()
    // Reference first, so the track overlay below draws on top of it.
    if (reference != null && reference.size >= 2) {
        // The width is floored at 1 px so the default referenceWidthPx of 0 still gives a visible
        // line.
        addOverlay(
            PolylineOptions()
                .points(decimate(reference))
                .width(referenceWidthPx.coerceAtLeast(1))
                .color(AppColors.brand.copy(alpha = 0.4f).toArgb()),
        )
    }
    // This is a var because, with no end icon, it may be widened to the raw segments further down.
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
    // An empty draw returns here with no markers. Example: segs [[A]] with endIcon null falls back
    // to [[A]], so start = finish = A and only the start marker is added.
    val startSeg = draw.firstOrNull() ?: return
    val start = startSeg.firstOrNull() ?: return
    // finish is the last point of the last segment, so it spans all resume gaps.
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
    // A closed loop adds one centred loop marker, and the return skips the separate start and end
    // markers.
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
        // The end marker is skipped when finish compares equal to start, as in a one-point
        // fallback segment.
        addOverlay(MarkerOptions().position(finish).icon(endIcon).anchor(0.5f, 0.5f))
    }
}

// A danger-coloured dot marking a braking point.
internal fun brakeDotIcon(density: Float): BitmapDescriptor {
    // Square side in pixels: 12 dp times density, for example 36 px at density 3, and never below
    // 1.
    val size = (BRAKE_DOT_DP * density).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val c = size / 2f
    val stroke = 2f * density
    // r leaves one density unit of margin, so the 2-density stroke centred on r stays inside the
    // bitmap. At density 3: c = 18, r = 15, and the stroke reaches exactly 18.
    val r = c - density
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.danger.toArgb() }
    // Fill first, then a ring on the same radius drawn over its edge.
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
 * Diagonal distance in metres between the south-west and north-east corners.
 */
internal fun spanM(b: LatLngBounds): Double =
    TrackMath.haversine(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude)

/** Bounds of a point set, each axis padded to at least [MIN_BOUNDS_DEG]. */
internal fun boundsOf(pts: List<LatLng>): LatLngBounds {
    // pts needs at least one point, because pts[0] seeds the min and max.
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
    // Padding goes half to each side. Example: a single point has span 0, so padLat = 0.00025 each
    // way and the total is 0.0005. A span already at or above the minimum gives a negative value,
    // which is coerced to 0.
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
internal fun rememberMapScale(mapView: TextureMapView, events: CameraEvents? = null): MapScaleState {
    val density = LocalDensity.current.density
    // Keyed on mapView and density, so a density change builds a new state and the
    // DisposableEffect keyed on it installs the listeners again.
    val state = remember(mapView, density) { MapScaleState(mapView, density) }
    DisposableEffect(state) {
        mapView.showScaleControl(false)
        mapView.map.setOnMapStatusChangeListener(MapScaleListener(events, state))
        if (events != null) {
            // The touch listener is installed only when events is given; without it, touches are
            // not forwarded.
            mapView.map.setOnMapTouchListener { event -> events.onTouch(event) }
        }
        onDispose { }
    }
    return state
}

/** Thins a polyline by a fixed stride to about [MAX_DRAW_POINTS] points, always keeping the last one. */
private fun decimate(pts: List<LatLng>): List<LatLng> {
    // Example: 5000 points gives step = 5000/2000 + 1 = 3, which picks indices 0, 3, …, 4998 (1667
    // points) and then appends index 4999, for 1668 in all.
    if (pts.size <= MAX_DRAW_POINTS) return pts
    val step = pts.size / MAX_DRAW_POINTS + 1
    val out = ArrayList<LatLng>(MAX_DRAW_POINTS + 2)
    var i = 0
    while (i < pts.size) { out.add(pts[i]); i += step }
    // !== compares identity, so the last point is appended unless that exact object was already
    // picked.
    if (out.lastOrNull() !== pts.last()) out.add(pts.last())
    return out
}

/** Whole track as one polyline, ignoring resume gaps. */
internal fun List<TrackPoint>.toLatLng(): List<LatLng> = map { LatLng(it.lat, it.lon) }

/** Split on resume gaps so paused-recording jumps don't draw a straight chord. */
internal fun List<TrackPoint>.toSegments(): List<List<LatLng>> {
    val segs = ArrayList<List<LatLng>>()
    var cur = ArrayList<LatLng>()
    for (p in this) {
        // A gap point closes the current segment and opens the next. isNotEmpty stops a gap on the
        // first point from producing an empty segment. Example: A, B, C(gap), D gives [[A, B], [C,
        // D]].
        if (p.gap && cur.isNotEmpty()) { segs.add(cur); cur = ArrayList() }
        cur.add(LatLng(p.lat, p.lon))
    }
    // No segment is ever empty, and empty input returns an empty list.
    if (cur.isNotEmpty()) segs.add(cur)
    return segs
}

/** Segments worth drawing: a lone point can't form a polyline, so >=2 only. */
internal fun List<List<LatLng>>.drawable(): List<List<LatLng>> = filter { it.size >= 2 }

    private const val BRAKE_DOT_DP = 12f
    private const val BRAKE_LABEL_KEY = "wt.brakeLabel"
    /**
     * max(28, 30) / 2 = 15.0 dp, kept as a Double. It is added to the bottom fit inset and passed
     * as the clearance to MaxSpeedLabelLayout.place.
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
internal fun maxSpeedMarkIcon(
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
    // Label chip width: the measured text plus 6 dp of padding on each side, in pixels.
    val labelW = paint.measureText(label) + dp(MAX_MARK_LABEL_PAD_DP) * 2f
    val labelH = dp(MAX_MARK_LABEL_H_DP)
    // place works in dp, so pixel sizes are divided back by density. It returns the label side and
    // the gap in dp.
    val placement = MaxSpeedLabelLayout.place(
        preferLeft, labelW / density, labelH / density, MAX_MARK_DOT_DP, pinsDp, PIN_CLEAR_DP.toFloat(),
    )
    val labelOnLeft = placement.labelOnLeft
    val gap = dp(placement.gapDp)
    // One extra pixel on each end and edge keeps anti-aliased strokes inside the bitmap.
    val bitmapW = (dot + gap + labelW).toInt() + 2
    val bitmapH = labelH.toInt() + 2
    val bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cy = bitmapH / 2f

    // Dot fixed at one end; label capsule on the other, separated by the gap.
    val dotCx = if (labelOnLeft) bitmapW - dot / 2f - 1f else dot / 2f + 1f
    val labelLeft = if (labelOnLeft) 1f else dot / 2f + dotCx + gap
    val labelRight = labelLeft + labelW
    // The chip is inset 1 px top and bottom inside the bitmap.
    val labelRect = RectF(labelLeft, cy - labelH / 2f + 1f, labelRight, cy + labelH / 2f - 1f)
    canvas.drawRoundRect(
        labelRect, dp(6f), dp(6f),
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColors.card.toArgb() },
    )
    canvas.drawRoundRect(
        labelRect, dp(6f), dp(6f),
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = density.coerceAtLeast(1f)
            color = AppColors.line.toArgb()
        },
    )
    // Subtracting half of descent plus ascent (ascent is negative) centres the glyph box
    // vertically on cy.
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

    // Anchor X is the dot centre as a fraction of the width, so the marker's position lands on the
    // dot, not the chip. drawTrack pairs it with a vertical anchor of 0.5.
    return BitmapDescriptorFactory.fromBitmap(bitmap) to (dotCx / bitmapW)
}

// ── LiveTrackMap 的各步:相机跟随、朝向、蓝点与各 effect ──

/** 相机能否跟随:录制中且有轨迹时要等首次取景,否则要等相机落位;取景进行中(锁被占)不算。 */
internal fun cameraReady(
    pointsProvider: () -> List<TrackPoint>,
    camLock: Mutex,
    recordingNow: State<Boolean>,
    framedTrack: MutableState<Boolean>,
    cameraPlaced: MutableState<Boolean>,
): Boolean {
    if (camLock.isLocked) return false
    // pointsProvider is invoked on every check, so its current list decides which readiness flag
    // applies.
    return if (recordingNow.value && pointsProvider().isNotEmpty()) framedTrack.value else cameraPlaced.value
}

/** 记下地图朝向(0..360)并回报给界面。 */
internal fun applyBearing(
    mapBearing: FloatArray,
    onMapBearingNow: State<(Float) -> Unit>,
    recordingNow: State<Boolean>,
    headingUpNow: State<Boolean>,
    deg: Double,
) {
    // North-up outside heading-up mode, whatever bearing was asked for.
    val want = if (headingUpNow.value || recordingNow.value) deg else 0.0
    // Normalises into [0, 360): -30 becomes 330 and 725 becomes 5.
    val b = (((want % 360.0) + 360.0) % 360.0).toFloat()
    // This shared slot is what follow and placeRotate rotate by and what updateBearing and
    // onDeviceHeading measure turns against.
    mapBearing[0] = b
    onMapBearingNow.value(b)
}

/** 落镜头时用的旋转:车头朝上保持当前朝向,北朝上归零。 */
internal fun placeRotate(
    mapBearing: FloatArray,
    headingUpNow: State<Boolean>,
    onMapBearingNow: State<(Float) -> Unit>,
    recordingNow: State<Boolean>,
): Float {
    // In heading-up mode the stored bearing is reused untouched and no callback fires; otherwise
    // it is forced to 0 and reported.
    if (!headingUpNow.value) applyBearing(mapBearing, onMapBearingNow, recordingNow, headingUpNow, 0.0)
    return sdkRotate(mapBearing[0])
}

/** 整条取景的留白:三边 24dp,底边让出百度角标、比例尺与图钉。 */
internal fun fitInsets(scaleBottom: Dp, scaleBlockDp: Float): TrackCamera.Insets =
    TrackCamera.Insets(24.0, 24.0, scaleBottom.value.toDouble() + scaleBlockDp + PIN_CLEAR_DP, 24.0)

/** 按轨迹尾段更新行进方向;不在录制时清为未知。停车、断信号时保留上一个方向。 */
internal fun updateCourse(
    courseDeg: DoubleArray,
    recordingNow: State<Boolean>,
    liveFixNow: State<LiveFix?>,
    parkedNow: State<Boolean>,
    staleNow: State<Boolean>,
    points: List<TrackPoint>,
) {
    if (!recordingNow.value) {
        // NaN marks an unknown course, which every reader here tests with isNaN.
        courseDeg[0] = Double.NaN
        return
    }
    val moving = !parkedNow.value && !staleNow.value
    // The fix radius goes in as a Double, or null when there is no live fix; a null target leaves
    // the previous course in place.
    val target = TrackMath.headingUpTarget(points, liveFixNow.value?.radiusM?.toDouble(), moving) ?: return
    courseDeg[0] = target
}

/** 车头朝上:更新方向;与地图当前朝向差到 [TrackMath.HEADING_MIN_TURN_DEG] 才需要转图。 */
internal fun updateBearing(
    mapBearing: FloatArray,
    courseDeg: DoubleArray,
    compassDeg: FloatArray,
    recordingNow: State<Boolean>,
    liveFixNow: State<LiveFix?>,
    parkedNow: State<Boolean>,
    staleNow: State<Boolean>,
    headingUpNow: State<Boolean>,
    onMapBearingNow: State<(Float) -> Unit>,
    points: List<TrackPoint>,
): Boolean {
    updateCourse(courseDeg, recordingNow, liveFixNow, parkedNow, staleNow, points)
    // Without a course the compass drives heading-up instead.
    val want = courseDeg[0].takeUnless { it.isNaN() }
        ?: compassDeg[0].takeIf { TrackMath.compassDrives(headingUpNow.value, recordingNow.value, false) && !it.isNaN() }?.toDouble()
        ?: return false
    // True only asks the caller to turn; mapBearing itself is not changed here.
    return TrackMath.angleDeltaDeg(want, mapBearing[0].toDouble()) >= TrackMath.HEADING_MIN_TURN_DEG
}

/** 刷新蓝点箭头:录制中且有方向时指行进方向,否则指罗盘。 */
internal fun refreshArrow(
    blueDot: BlueDotData,
    courseDeg: DoubleArray,
    compassDeg: FloatArray,
    recordingNow: State<Boolean>,
    resumedNow: State<Boolean>,
    showMeNow: State<Boolean>,
    view: TextureMapView,
) {
    // The direction is stored even when the map is not updated below, so the next build carries
    // it.
    blueDot.direction = TrackMath.arrowCourse(recordingNow.value, courseDeg[0])?.toFloat() ?: compassDeg[0]
    if (!resumedNow.value || !showMeNow.value) return
    // Nothing to draw before the first position.
    if (blueDot.lat == 0.0 && blueDot.lon == 0.0) return
    // Any exception from the SDK call is caught and dropped.
    runCatching { view.map.setMyLocationData(blueDot.build()) }
}

/** 一个新位置:移动蓝点(精度圈 [radiusM]),并给罗盘算磁偏角。 */
internal fun pushDot(
    dotAtMs: LongArray,
    blueDot: BlueDotData,
    heading: DeviceHeading,
    courseDeg: DoubleArray,
    compassDeg: FloatArray,
    recordingNow: State<Boolean>,
    view: TextureMapView,
    lat: Double,
    lon: Double,
    radiusM: Float,
    atMs: Long,
) {
    // The fix time goes into the shared slot before the dot moves.
    dotAtMs[0] = atMs
    blueDot.lat = lat
    blueDot.lon = lon
    blueDot.radius = radiusM
    heading.onFix(lat, lon, 0.0)
    blueDot.direction = TrackMath.arrowCourse(recordingNow.value, courseDeg[0])?.toFloat() ?: compassDeg[0]
    // Unlike refreshArrow, this pushes to the map regardless of the resumed or show-me flags.
    runCatching { view.map.setMyLocationData(blueDot.build()) }
}

/**
 * 相机跟随一步:录制中跟最新定位(无定位跟轨迹末点),开始屏跟开始屏定位;车头朝上时转到行进方向
 * (无方向用罗盘)。录制中或 [resetZoom] 时按速度档定缩放,否则保持缩放。[durMs] 为动画时长。
 * 返回是否发起了移动。
 */
internal fun follow(
    hold: HoldState,
    pointsProvider: () -> List<TrackPoint>,
    idleCoord: Array<LatLng?>,
    view: TextureMapView,
    scale: MapScaleState,
    recordingNow: State<Boolean>,
    resumed: MutableState<Boolean>,
    coveredNow: State<Boolean>,
    mapSize: MutableState<IntSize>,
    cameraPlaced: MutableState<Boolean>,
    tierNow: State<Int>,
    mapBearing: FloatArray,
    courseDeg: DoubleArray,
    compassDeg: FloatArray,
    liveFixNow: State<LiveFix?>,
    parkedNow: State<Boolean>,
    staleNow: State<Boolean>,
    headingUpNow: State<Boolean>,
    onMapBearingNow: State<(Float) -> Unit>,
    blueDot: BlueDotData,
    resumedNow: State<Boolean>,
    showMeNow: State<Boolean>,
    durMs: Int,
    force: Boolean = false,
    resetZoom: Boolean = false,
): Boolean {
    // Nothing moves while the map is paused, covered, or not yet measured.
    if (!resumed.value || coveredNow.value || mapSize.value == IntSize.Zero) return false
    // A gesture pause holds the camera unless the press of the heading key forces it.
    if (hold.paused && !force) return false
    val fix = liveFixNow.value
    val tip = pointsProvider().lastOrNull()
    // Target priority: while recording, the live fix, then the last track point; otherwise the
    // idle coordinate, then the last track point, else no move.
    val target = when {
        recordingNow.value && fix != null -> LatLng(fix.lat, fix.lon)
        recordingNow.value && tip != null -> LatLng(tip.lat, tip.lon)
        else -> idleCoord[0] ?: tip?.let { LatLng(it.lat, it.lon) } ?: return false
    }
    // Bearing priority in heading-up mode: the course when recording and neither parked nor stale,
    // then the compass, then the current bearing. North-up always uses 0.
    val bearing = when {
        !headingUpNow.value -> 0.0
        recordingNow.value && !courseDeg[0].isNaN() && !parkedNow.value && !staleNow.value -> courseDeg[0]
        !compassDeg[0].isNaN() -> compassDeg[0].toDouble()
        else -> mapBearing[0].toDouble()
    }
    applyBearing(mapBearing, onMapBearingNow, recordingNow, headingUpNow, bearing)
    val map = view.map ?: return false
    // The speed tier is clamped to index 0..3 of TARGET_MPD, so tier 5 uses index 3. It is passed
    // with the target latitude. With a null zoom the current zoom is kept.
    val zoom = if (recordingNow.value || resetZoom) {
        scale.zoomFor(RideZoom.TARGET_MPD[tierNow.value.coerceIn(0, 3)], target.latitude)
    } else null
    val status = MapStatus.Builder().target(target).rotate(sdkRotate(mapBearing[0]))
    if (zoom != null) status.zoom(zoom)
    runCatching { map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(status.build()), durMs) }
    // Set after the animation request; cameraReady reads this flag whenever the track-framing case
    // does not apply.
    cameraPlaced.value = true
    refreshArrow(blueDot, courseDeg, compassDeg, recordingNow, resumedNow, showMeNow, view)
    return true
}

/** 罗盘新读数:刷新箭头;罗盘驱动车头朝上且转过 [TrackMath.HEADING_MIN_TURN_DEG] 时请求一次跟随(节流)。 */
internal fun onDeviceHeading(
    compassDeg: FloatArray,
    blueDot: BlueDotData,
    courseDeg: DoubleArray,
    mapBearing: FloatArray,
    compassIssuer: FollowIssuer,
    recordingNow: State<Boolean>,
    resumedNow: State<Boolean>,
    showMeNow: State<Boolean>,
    view: TextureMapView,
    headingUpNow: State<Boolean>,
    deg: Float,
) {
    compassDeg[0] = deg
    refreshArrow(blueDot, courseDeg, compassDeg, recordingNow, resumedNow, showMeNow, view)
    // Here compassDrives learns whether a course exists, so a known course can keep the compass
    // from driving.
    if (TrackMath.compassDrives(headingUpNow.value, recordingNow.value, !courseDeg[0].isNaN()) &&
        TrackMath.angleDeltaDeg(deg.toDouble(), mapBearing[0].toDouble()) >= TrackMath.HEADING_MIN_TURN_DEG
    ) {
        // Only a request is made; FollowIssuer decides when a step actually runs.
        compassIssuer.request()
    }
}

/** 罗盘跟随的一次发起(交给 [FollowIssuer] 节流):只在罗盘驱动车头朝上、相机就绪且未被手势暂停时跟随。 */
internal fun compassFollowStep(
    courseDeg: DoubleArray,
    hold: HoldState,
    headingUpNow: State<Boolean>,
    recordingNow: State<Boolean>,
    pointsProvider: () -> List<TrackPoint>,
    camLock: Mutex,
    framedTrack: MutableState<Boolean>,
    cameraPlaced: MutableState<Boolean>,
    idleCoord: Array<LatLng?>,
    view: TextureMapView,
    scale: MapScaleState,
    resumed: MutableState<Boolean>,
    coveredNow: State<Boolean>,
    mapSize: MutableState<IntSize>,
    tierNow: State<Int>,
    mapBearing: FloatArray,
    compassDeg: FloatArray,
    liveFixNow: State<LiveFix?>,
    parkedNow: State<Boolean>,
    staleNow: State<Boolean>,
    onMapBearingNow: State<(Float) -> Unit>,
    blueDot: BlueDotData,
    resumedNow: State<Boolean>,
    showMeNow: State<Boolean>,
): Boolean {
    // The cheap gates run first; follow then checks resumed, covered and map size again.
    if (!TrackMath.compassDrives(headingUpNow.value, recordingNow.value, !courseDeg[0].isNaN())) return false
    if (hold.paused || compassDeg[0].isNaN()) return false
    if (!cameraReady(pointsProvider, camLock, recordingNow, framedTrack, cameraPlaced)) return false
    // The compass step length doubles as the animation duration, and force stays false.
    return follow(
        hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
        cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
        headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, TrackMath.COMPASS_STEP_MS,
    )
}

/**
 * 手势暂停:手指拖动地图(或 SDK 报手势移动)即暂停跟随;松手后重新计时 10 秒
 * ([resumeEpoch] +1),到点由 LiveTrackMap 回到跟随。开始屏的手势另记 [HoldState.idleGesture]。
 */
internal fun DisposableEffectScope.cameraEventsEffect(
    events: CameraEvents,
    hold: HoldState,
    recordingNow: State<Boolean>,
    scope: CoroutineScope,
    scale: MapScaleState,
    resumeEpoch: MutableIntState,
    context: Context,
): DisposableEffectResult {
    // Touch slop in pixels; movement within it counts as a tap and does not pause following.
    val slop = ViewConfiguration.get(context).scaledTouchSlop
    fun pause() {
        hold.gesture = true
        hold.paused = true
        if (!recordingNow.value) hold.idleGesture = true
    }
    // Only gesture-caused camera changes pause, so follow's own animations never trigger a pause.
    events.onStart = { reason ->
        if (reason == BaiduMap.OnMapStatusChangeListener.REASON_GESTURE) pause()
    }
    events.onTouch = { ev ->
        when (ev.actionMasked) {
            // The press origin is recorded here; pausing waits until movement passes the slop.
            MotionEvent.ACTION_DOWN -> {
                hold.fingerDown = true
                hold.moving = false
                hold.downX = ev.x
                hold.downY = ev.y
            }
            // Movement beyond the slop on either axis pauses once per press; hold.moving blocks
            // repeats.
            MotionEvent.ACTION_MOVE -> if (!hold.moving &&
                (kotlin.math.abs(ev.x - hold.downX) > slop || kotlin.math.abs(ev.y - hold.downY) > slop)
            ) {
                hold.moving = true
                pause()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                hold.fingerDown = false
                // Only a press that dragged restarts the hold timer. Clearing gesture here means
                // the later onFinish does not bump the epoch a second time.
                if (hold.moving) {
                    hold.moving = false
                    hold.gesture = false
                    resumeEpoch.intValue = resumeEpoch.intValue + 1
                }
            }
        }
    }
    events.onFinish = { _ ->
        // A fling ends after the finger lifts; the pause clock restarts from the camera's rest.
        if (hold.gesture && !hold.fingerDown) {
            hold.gesture = false
            resumeEpoch.intValue = resumeEpoch.intValue + 1
        }
    }
    // The returned object owns undoing these event hooks when the effect leaves.
    return CameraEventsCleanup(events)
}

/** 地图随页面生命周期暂停/恢复(被整页盖住时不恢复),离开时销毁。 */
internal fun DisposableEffectScope.lifecycleEffect(
    view: TextureMapView,
    lifecycleOwner: LifecycleOwner,
    coveredNow: State<Boolean>,
    resumed: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // resumed becomes true even while covered, but the view itself stays paused until
                // uncovered.
                if (!coveredNow.value) view.onResume()
                resumed.value = true
            }
            Lifecycle.Event.ON_PAUSE -> {
                // The flag drops before the view pauses, so follow stops issuing moves first.
                resumed.value = false
                view.onPause()
            }
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The cleanup object receives the owner, observer and view for removal and teardown.
    return MapViewLifecycleCleanup(lifecycleOwner, observer, view)
}

/** 罗盘只在显示蓝点、未被盖住且页面在前台时开。 */
internal fun DisposableEffectScope.headingSensorEffect(
    showMe: Boolean,
    covered: Boolean,
    heading: DeviceHeading,
    resumed: MutableState<Boolean>,
): DisposableEffectResult {
    // resumed.value is read once when the effect starts; if nothing is started, there is nothing
    // to stop.
    if (!showMe || covered || !resumed.value) return NoopDisposable()
    heading.start()
    return HeadingStopCleanup(heading)
}

/** 开始屏(未录制)的定位:给蓝点和相机落位用;录制中由录制 service 供点。 */
internal fun DisposableEffectScope.locationEffect(
    idleCoord: Array<LatLng?>,
    locationClient: LocationClient?,
    recording: Boolean,
    covered: Boolean,
    showMe: Boolean,
    context: Context,
    resumed: MutableState<Boolean>,
    idlePlace: BooleanArray,
    pointsProvider: () -> List<TrackPoint>,
    scope: CoroutineScope,
    hold: HoldState,
    recordingNow: State<Boolean>,
    dotAtMs: LongArray,
    blueDot: BlueDotData,
    heading: DeviceHeading,
    courseDeg: DoubleArray,
    compassDeg: FloatArray,
    view: TextureMapView,
    cameraPlaced: MutableState<Boolean>,
    framedTrack: MutableState<Boolean>,
    host: TrackMapHost,
    scale: MapScaleState,
    camLock: Mutex,
    mapBearing: FloatArray,
    headingUpNow: State<Boolean>,
    onMapBearingNow: State<(Float) -> Unit>,
    coveredNow: State<Boolean>,
    mapSize: MutableState<IntSize>,
    tierNow: State<Int>,
    liveFixNow: State<LiveFix?>,
    parkedNow: State<Boolean>,
    staleNow: State<Boolean>,
    resumedNow: State<Boolean>,
    showMeNow: State<Boolean>,
): DisposableEffectResult = startScreenLocation(
    idleCoord, locationClient, recording, resumed, covered, showMe, context,
) {
    // The listener is built over the same shared slots and states that follow and pushDot use, so
    // each start-screen fix updates the blue dot and camera state seen elsewhere.
    LiveTrackLocationListener(
        idleCoord, idlePlace, pointsProvider, scope, hold, recordingNow, dotAtMs, blueDot, heading, courseDeg,
        compassDeg, view, cameraPlaced, framedTrack, host, scale, camLock, mapBearing, headingUpNow,
        onMapBearingNow, resumed, coveredNow, mapSize, tierNow, liveFixNow, parkedNow, staleNow, resumedNow,
        showMeNow,
    )
}
