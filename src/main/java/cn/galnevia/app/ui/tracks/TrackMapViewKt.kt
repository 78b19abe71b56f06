/*
 * Hosts a Baidu TextureMapView that shows a recorded track, an optional reference polyline, a blue
 * location dot and a scale bar. It moves the camera between fitting the whole track and following
 * the rider. Mutable one-element arrays and rememberUpdatedState holders carry the latest values,
 * so sensor callbacks, the compass follow action and long-lived effects read current state without
 * restarting. Separate effects keyed on redrawKey, tier, recording, liveFix and the heading toggle
 * each choose whether to call follow, place the camera or only refresh the arrow. They share one
 * HoldState for gesture pauses and one Mutex that is handed to the placement helpers.
 */
package cn.galnevia.app.ui.tracks

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.RideZoom
import cn.galnevia.app.data.TrackCamera
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.map.BlueDotData
import cn.galnevia.app.ui.map.DeviceHeading
import cn.galnevia.app.ui.map.FollowIssuer
import cn.galnevia.app.ui.map.MapScaleBar
import cn.galnevia.app.ui.map.enableBlueDot
import cn.galnevia.app.ui.map.rememberBaiduLogoAbove
import cn.galnevia.app.ui.map.rememberMapScaleBlockDp
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.location.LocationClient
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

@Composable
internal fun LiveTrackMap(
    pointsProvider: () -> List<TrackPoint>,
    redrawKey: Int,
    modifier: Modifier = Modifier,
    recording: Boolean = false,
    tier: Int = 0,
    liveFix: LiveFix? = null,
    showMe: Boolean = true,
    parked: Boolean = false,
    stale: Boolean = false,
    headingUp: Boolean = false,
    headingToggleEpoch: Int = 0,
    onMapBearing: (Float) -> Unit = {},
    covered: Boolean = false,
    referenceCoords: String? = null,
    showTrack: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // 参考线格式 "经度,纬度;经度,纬度;…"，不足两点不画
    val referencePts = remember(referenceCoords) {
        // A null string gives null. Pairs with a third part or a missing or non-numeric value are
        // dropped. If fewer than two valid points remain, the result is null and no reference line
        // is drawn. For example, "114.1,22.5;bad;114.2,22.6" keeps two points.
        referenceCoords?.split(";")
            ?.mapNotNull { pair ->
                val parts = pair.split(",")
                val lon = parts.getOrNull(0)?.toDoubleOrNull()
                val lat = parts.getOrNull(1)?.toDoubleOrNull()
                // The input lists longitude first, but LatLng takes latitude first, so the order
                // is swapped here.
                if (parts.size == 2 && lon != null && lat != null) LatLng(lat, lon) else null
            }
            ?.takeIf { it.size >= 2 }
    }
    // This converts 5 dp to whole pixels with the current density and passes it to drawTrack as
    // the reference line width.
    val referenceWidthPx = with(LocalDensity.current) { 5.dp.roundToPx() }
    // The view is created once and survives recomposition. lifecycleEffect and the covered effect
    // below pause and resume it.
    val view = remember { TextureMapView(context) }
    val host = remember { TrackMapHost() }
    val resumed = remember { mutableStateOf(true) }
    val startPin = rememberTrackPins().first
    val blueDot = remember { BlueDotData() }
    // The one-element arrays here are plain mutable cells, not Compose state. Helpers can write
    // them without causing recomposition, and every closure that holds the array sees the write.
    val dotAtMs = remember { longArrayOf(0L) }
    val resumedNow = rememberUpdatedState(resumed.value)
    val showMeNow = rememberUpdatedState(showMe)
    val coveredNow = rememberUpdatedState(covered)
    // Starts as NaN and stays NaN until something writes a heading.
    val compassDeg = remember { floatArrayOf(Float.NaN) }
    val idleCoord = remember { arrayOfNulls<LatLng>(1) }
    val idlePlace = remember { booleanArrayOf(false, false) }
    // 罗盘跟随的实际动作，每次组合重新挂上最新的一份
    val compassFollow = remember { arrayOf<() -> Boolean>({ false }) }
    // The issuer is remembered once, so it reads the array slot rather than a lambda captured in
    // the first composition.
    val compassIssuer = remember { FollowIssuer(300L) { compassFollow[0]() } }
    val mapBearing = remember { floatArrayOf(0f) }
    val courseDeg = remember { doubleArrayOf(Double.NaN) }
    val recordingNow = rememberUpdatedState(recording)
    val headingUpNow = rememberUpdatedState(headingUp)
    val onMapBearingNow = rememberUpdatedState(onMapBearing)
    val parkedNow = rememberUpdatedState(parked)
    val staleNow = rememberUpdatedState(stale)
    val liveFixNow = rememberUpdatedState(liveFix)
    // Built once with the application context. The callback captures only remembered holders, so
    // each reading goes through onDeviceHeading with current values. Sensor start and stop happen
    // in headingSensorEffect.
    val heading = remember {
        DeviceHeading(context.applicationContext) { deg ->
            onDeviceHeading(
                compassDeg, blueDot, courseDeg, mapBearing, compassIssuer, recordingNow, resumedNow, showMeNow,
                view, headingUpNow, deg,
            )
        }
    }
    // Until this is true, the cover box is drawn (unless mapRevealed is set) and the scale bar
    // reads 0.0.
    val cameraPlaced = remember { mutableStateOf(false) }
    val mapRevealed = remember { mutableStateOf(false) }
    // 遮罩最多挂 6 秒
    LaunchedEffect(Unit) {
        delay(6000L)
        mapRevealed.value = true
    }
    // False means the next redraw fits or places the whole track. It is set true after a fit or a
    // short-track placement and reset when showTrack turns on.
    val framedTrack = remember { mutableStateOf(false) }
    val events = remember { CameraEvents() }
    val scale = rememberMapScale(view, events)
    val scaleBottom = rememberBaiduLogoAbove(view)
    val scaleBlockDp = rememberMapScaleBlockDp()
    val densityNow = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    val mapSize = remember { mutableStateOf(IntSize.Zero) }
    val tierNow = rememberUpdatedState(tier)
    val hold = remember { HoldState() }
    val resumeEpoch = remember { mutableIntStateOf(0) }
    // Passed to placeAt, placeFit, cameraReady and compassFollowStep.
    val camLock = remember { Mutex() }

    // Reassigned on every recomposition, so the issuer's next call sees the current pointsProvider
    // and state.
    compassFollow[0] = {
        compassFollowStep(
            courseDeg, hold, headingUpNow, recordingNow, pointsProvider, camLock, framedTrack, cameraPlaced,
            idleCoord, view, scale, resumed, coveredNow, mapSize, tierNow, mapBearing, compassDeg, liveFixNow,
            parkedNow, staleNow, onMapBearingNow, blueDot, resumedNow, showMeNow,
        )
    }

    DisposableEffect(events) {
        cameraEventsEffect(events, hold, recordingNow, scope, scale, resumeEpoch, context)
    }

    DisposableEffect(lifecycleOwner) {
        lifecycleEffect(view, lifecycleOwner, coveredNow, resumed)
    }

    val lastCovered = remember { booleanArrayOf(covered) }
    LaunchedEffect(covered) {
        // The effect also runs on first composition. Comparing with the remembered initial value
        // skips that run, so the view is not paused or resumed when nothing changed.
        if (covered == lastCovered[0]) return@LaunchedEffect
        lastCovered[0] = covered
        Log.i("WTZoom", if (covered) "被整页盖住:地图停下" else "揭开:地图恢复")
        if (covered) {
            view.onPause()
            return@LaunchedEffect
        }
        // While the lifecycle is not resumed, uncovering leaves the view paused.
        if (!resumed.value) return@LaunchedEffect
        view.onResume()
        // Reads the recording parameter captured when this effect launched, not recordingNow.
        if (recording && framedTrack.value) {
            follow(
                hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
                cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
                headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, 300,
            )
        }
    }

    LaunchedEffect(showMe) {
        if (showMe) {
            // Whether the device has a heading sensor is passed on to the blue dot setup.
            view.map.enableBlueDot(heading.available)
        } else {
            view.map.setMyLocationEnabled(false)
        }
    }

    DisposableEffect(resumed.value, showMe, covered) {
        headingSensorEffect(showMe, covered, heading, resumed)
    }

    LaunchedEffect(liveFix, resumed.value, showMe) {
        // The effect restarts on each new fix. It waits for the map to load before pushing the
        // dot.
        val fix = liveFix ?: return@LaunchedEffect
        if (!resumed.value || !showMe) return@LaunchedEffect
        awaitMapLoaded(view.map, host)
        pushDot(
            dotAtMs, blueDot, heading, courseDeg, compassDeg, recordingNow, view,
            fix.lat, fix.lon, fix.radiusM, fix.atMs,
        )
    }

    // 还没有轨迹时：先拿最近一次定位把相机放到人所在处
    LaunchedEffect(Unit) {
        try {
            // If a track already exists, the track effects place the camera instead.
            if (pointsProvider().isNotEmpty()) return@LaunchedEffect
            // A fix younger than 120 s is used first. Otherwise one location request is made with
            // a 120 s timeout. If neither gives a point, the cover is lifted at once.
            val pt = LastFix.fresh(120_000L)
                ?: LastFix.locateOnce(context, timeoutMs = 120_000L)
                ?: run {
                    mapRevealed.value = true
                    return@LaunchedEffect
                }
            val atMs = LastFix.updatedAtMs
            awaitMapLoaded(view.map, host)
            // Outside recording the dot is pushed from this fix with radius 0.
            if (!recordingNow.value && showMeNow.value && resumed.value) {
                pushDot(dotAtMs, blueDot, heading, courseDeg, compassDeg, recordingNow, view, pt.lat, pt.lon, 0f, atMs)
            }
            // Rechecked after the suspensions above, because a track may have appeared during the
            // wait. The lambda repeats the same test for placeAt.
            if (resumed.value && !framedTrack.value && pointsProvider().isEmpty()) {
                placeAt(
                    view.map, scale, LatLng(pt.lat, pt.lon), RideZoom.TARGET_MPD[0], camLock,
                    placeRotate(mapBearing, headingUpNow, onMapBearingNow, recordingNow),
                ) { resumed.value && !framedTrack.value && pointsProvider().isEmpty() }
                cameraPlaced.value = true
            }
        } finally {
            // Runs on early return and on cancellation too, so locationEffect always sees this
            // flag once this one-time placement has ended.
            idlePlace[1] = true
        }
    }

    // Showing the whole track (save step, saved trip, overlays) frames it again.
    LaunchedEffect(showTrack) { if (showTrack) framedTrack.value = false }
    LaunchedEffect(redrawKey, resumed.value, mapSize.value, referencePts, showTrack) {
        // Nothing is drawn or framed until the view has a non-zero size, because the fit needs the
        // map dimensions.
        if (!resumed.value || mapSize.value == IntSize.Zero) return@LaunchedEffect
        val map = view.map
        awaitMapLoaded(map, host)
        val points = pointsProvider()
        val segments = points.toSegments()
        // The track is redrawn on every run, even when the camera is already framed.
        map.drawTrack(segments, startPin, null, reference = referencePts, referenceWidthPx = referenceWidthPx)
        // Once framed, no refit happens. A recording session only continues following.
        if (framedTrack.value) {
            if (recordingNow.value) {
                follow(
                    hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
                    cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
                    headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, 300,
                )
            }
            return@LaunchedEffect
        }
        val all = segments.drawable().flatten()
        // At least two drawable points are needed for bounds.
        val bounds = all.takeIf { it.size >= 2 }?.let { boundsOf(it) }
        // While a gesture is active, framing is skipped and framedTrack stays false, so the next
        // redraw tries again.
        if (hold.gesture) return@LaunchedEffect
        // 轨迹太短：按档位放到最后一点，不做整条 fit
        if (bounds == null || !(spanM(bounds) > 200.0)) {
            if (points.isNotEmpty()) {
                val last = points.last()
                // The tier is clamped, so tier 5 uses index 3.
                placeAt(
                    map, scale, LatLng(last.lat, last.lon), RideZoom.TARGET_MPD[tierNow.value.coerceIn(0, 3)],
                    camLock, placeRotate(mapBearing, headingUpNow, onMapBearingNow, recordingNow),
                ) { !hold.paused }
                framedTrack.value = true
                cameraPlaced.value = true
            }
            return@LaunchedEffect
        }
        // Pausing and bumping resumeEpoch starts the 10-second timer below, which then returns to
        // following.
        hold.paused = true
        hold.idleGesture = false
        resumeEpoch.intValue = resumeEpoch.intValue + 1
        // The bearing is set to 0 before the whole-track fit.
        applyBearing(mapBearing, onMapBearingNow, recordingNow, headingUpNow, 0.0)
        val insets = fitInsets(scaleBottom, scaleBlockDp)
        // Map size is passed in dp. For example, 1080 px at density 3.0 gives 360.0.
        val fit = TrackCamera.fit(
            all.minOf { it.latitude },
            all.maxOf { it.latitude },
            all.minOf { it.longitude },
            all.maxOf { it.longitude },
            mapSize.value.width.toDouble() / densityNow,
            mapSize.value.height.toDouble() / densityNow,
            insets,
        )
        // When fit is null the camera is not moved, but the track still counts as framed.
        if (fit != null) {
            placeFit(map, scale, fit, bounds, insets.toPx(densityNow), camLock)
        }
        Log.d("WTZoom", "fit 整条:目标 ${fit?.mpd} 米/dp 读数=${scale.metersPerDp}")
        framedTrack.value = true
        cameraPlaced.value = true
    }

    LaunchedEffect(tier, recording, resumed.value, mapSize.value) {
        if (recording && framedTrack.value) {
            // Waits 600 here, against 300 on redraw and uncover.
            follow(
                hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
                cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
                headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, 600,
            )
        }
    }

    LaunchedEffect(liveFix, headingUp) {
        // Outside recording the course is cleared to NaN and the arrow is not refreshed here.
        if (!recording) {
            courseDeg[0] = Double.NaN
            return@LaunchedEffect
        }
        if (headingUp && framedTrack.value && resumed.value && !hold.paused) {
            // When updateBearing returns true, follow runs. When it returns false, only the arrow
            // is refreshed.
            if (updateBearing(
                    mapBearing, courseDeg, compassDeg, recordingNow, liveFixNow, parkedNow, staleNow, headingUpNow,
                    onMapBearingNow, pointsProvider(),
                )
            ) {
                follow(
                    hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
                    cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
                    headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, 300,
                )
            } else {
                refreshArrow(blueDot, courseDeg, compassDeg, recordingNow, resumedNow, showMeNow, view)
            }
            return@LaunchedEffect
        }
        // North-up, or not yet framed, or paused: the course is updated and the arrow redrawn,
        // without moving the camera.
        updateCourse(courseDeg, recordingNow, liveFixNow, parkedNow, staleNow, pointsProvider())
        refreshArrow(blueDot, courseDeg, compassDeg, recordingNow, resumedNow, showMeNow, view)
    }

    LaunchedEffect(parked, stale, headingUp, recording) {
        refreshArrow(blueDot, courseDeg, compassDeg, recordingNow, resumedNow, showMeNow, view)
    }

    LaunchedEffect(headingToggleEpoch) {
        // Zero is the initial value, so nothing happens until the first toggle.
        if (headingToggleEpoch == 0) return@LaunchedEffect
        hold.paused = false
        hold.gesture = false
        // Drops any pending compass follow so that it cannot run during the forced follow.
        compassIssuer.cancel()
        Log.i("WTZoom", "方向键:" + (if (headingUp) "车头朝上" else "北朝上") + ",手势暂停解除、回到跟随")
        // When the camera is not ready or the forced follow returns false, only the arrow is
        // refreshed.
        if (!cameraReady(pointsProvider, camLock, recordingNow, framedTrack, cameraPlaced) ||
            !follow(
                hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
                cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
                headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, 600, force = true,
            )
        ) {
            refreshArrow(blueDot, courseDeg, compassDeg, recordingNow, resumedNow, showMeNow, view)
        }
    }

    val lastRecording = remember { booleanArrayOf(recording) }
    LaunchedEffect(recording) {
        val wasRecording = lastRecording[0]
        lastRecording[0] = recording
        // Starting a recording clears a pause left by a gesture on the idle screen, but only if no
        // finger is still down.
        if (!wasRecording && recording && hold.idleGesture && !hold.fingerDown) {
            hold.idleGesture = false
            hold.paused = false
            hold.gesture = false
            Log.i("WTZoom", "开录:开始屏的手势暂停解除")
        }
        // When a trip ends, following resumes with resetZoom so the zoom returns to the current
        // tier.
        if (wasRecording && !recording && framedTrack.value) {
            hold.paused = false
            hold.gesture = false
            Log.i("WTZoom", "一趟结束:回到 " + RideZoom.SCALE_M[tierNow.value.coerceIn(0, 3)] + "米档")
            follow(
                hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
                cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
                headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, 600, resetZoom = true,
            )
        }
    }

    // 手势暂停 10 秒后自动回到跟随
    LaunchedEffect(resumeEpoch.intValue) {
        // Zero is the initial value. Each bump cancels the previous run, so the 10-second timer
        // restarts.
        if (resumeEpoch.intValue == 0) return@LaunchedEffect
        delay(10_000L)
        // If a gesture is still in progress, the camera stays paused until the next bump.
        if (hold.gesture) return@LaunchedEffect
        hold.paused = false
        if (recordingNow.value) {
            Log.i("WTZoom", "暂停到点:回到跟随 + " + RideZoom.SCALE_M[tierNow.value.coerceIn(0, 3)] + "米档")
        } else {
            Log.i("WTZoom", "暂停到点(开始屏):回到跟随,不改缩放")
        }
        follow(
            hold, pointsProvider, idleCoord, view, scale, recordingNow, resumed, coveredNow, mapSize,
            cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg, liveFixNow, parkedNow, staleNow,
            headingUpNow, onMapBearingNow, blueDot, resumedNow, showMeNow, 600,
        )
    }

    LaunchedEffect(cameraPlaced.value, framedTrack.value, resumed.value, recording, covered) {
        // The compass follow is requested only while the map is resumed, uncovered and cameraReady
        // reports true.
        if (resumed.value && !covered && cameraReady(pointsProvider, camLock, recordingNow, framedTrack, cameraPlaced)) {
            compassIssuer.request()
        }
    }

    DisposableEffect(Unit) {
        onDispose { compassIssuer.cancel() }
    }

    // If the LocationClient constructor throws, null is passed to locationEffect.
    val locationClient = remember { runCatching { LocationClient(context.applicationContext) }.getOrNull() }
    // This effect is torn down and rebuilt whenever recording, resume, showMe or covered changes.
    DisposableEffect(recording, resumed.value, showMe, covered) {
        locationEffect(
            idleCoord, locationClient, recording, covered, showMe, context, resumed, idlePlace, pointsProvider,
            scope, hold, recordingNow, dotAtMs, blueDot, heading, courseDeg, compassDeg, view, cameraPlaced,
            framedTrack, host, scale, camLock, mapBearing, headingUpNow, onMapBearingNow, coveredNow, mapSize,
            tierNow, liveFixNow, parkedNow, staleNow, resumedNow, showMeNow,
        )
    }

    // The measured size feeds mapSize, which gates the redraw effect and the follow calls.
    Box(modifier.onSizeChanged { mapSize.value = it }) {
        AndroidView({ view }, Modifier.matchParentSize())
        // 相机放好之前用底色盖住地图
        if (!cameraPlaced.value && !mapRevealed.value) {
            Box(Modifier.matchParentSize().background(AppColors.Bg))
        }
        // Shows 0.0 until the camera has been placed.
        MapScaleBar(
            if (cameraPlaced.value) scale.metersPerDp else 0.0,
            Modifier.align(Alignment.BottomStart).padding(start = 14.dp, bottom = scaleBottom),
        )
    }
}
