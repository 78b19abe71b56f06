/*
 * Shows a recorded track on an embedded Baidu map in Compose, and provides a helper that starts
 * and stops device location for a screen. TrackMapView creates the map view and its hosts once,
 * pauses and resumes the map with the lifecycle, and records the container size. A LaunchedEffect
 * keyed on the points, the resumed flag, the size and markMaxSpeed waits for the map to load. It
 * then draws the segments, pins, an optional max-speed label and brake dots, and finally frames
 * the camera under a mutex shared by every run.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.galnevia.app.data.RideMotionReplay
import cn.galnevia.app.data.TrackCamera
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.brakeEvents
import cn.galnevia.app.ui.map.EmbeddedMapHost
import cn.galnevia.app.ui.map.MapScaleBar
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.map.rememberBaiduLogoAbove
import cn.galnevia.app.ui.map.rememberMapScaleBlockDp
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import kotlinx.coroutines.sync.Mutex

// 取景时为图钉留出的余量：两种图钉尺寸中较大者的一半
private val PIN_CLEAR_DP = maxOf(28.0f, 30.0f) / 2.0

// 实时轨迹屏定位：条件满足时注册监听并开启定位，离开时注销并停止
internal fun DisposableEffectScope.startScreenLocation(
    lastFix: Array<LatLng?>,
    client: LocationClient?,
    suppressed: Boolean,
    followState: MutableState<Boolean>,
    paused: Boolean,
    active: Boolean,
    context: Context,
    newListener: () -> BDAbstractLocationListener,
): DisposableEffectResult {
    // Cleared on every run, even when location is not started below, so a fix from an earlier run
    // is never kept.
    lastFix[0] = null
    // Location starts only when all six conditions hold; otherwise the empty disposal at the end
    // is returned and nothing is registered or stopped.
    if (!suppressed && followState.value && !paused && active && client != null &&
        hasLocationPermission(context)
    ) {
        // A fresh listener per run; onDispose must unregister this same instance.
        val listener = newListener()
        client.registerLocationListener(listener)
        // Options are applied before start(), so the first request already uses GPS, no address
        // lookup and a scan span of 2000.
        val option = LocationClientOption()
        option.coorType = "bd09ll"
        option.setScanSpan(2000)
        option.setOpenGps(true)
        option.setIsNeedAddress(false)
        option.setIgnoreKillProcess(true)
        client.setLocOption(option)
        client.start()
        Log.i("WTZoom", "开始屏定位:开")
        // Disposal unregisters the listener, then stops the client.
        return onDispose {
            client.unRegisterLocationListener(listener)
            client.stop()
        }
    }
    return onDispose {}
}

@Composable
fun TrackMapView(
    points: List<TrackPoint>,
    modifier: Modifier = Modifier,
    markMaxSpeed: Boolean = false,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered so one map view survives recomposition; the AndroidView factory below returns the
    // host wrapping it.
    val mapView = remember { TextureMapView(context) }
    val embeddedHost = remember { EmbeddedMapHost(context, mapView) }
    val trackHost = remember { TrackMapHost() }
    // Starts true and is flipped only by the lifecycle observer; while false the drawing effect
    // does nothing.
    var resumed by remember { mutableStateOf(true) }
    val scale = rememberMapScale(mapView)
    // 百度角标占用的底部高度：自绘比例尺放在其上方，二者不能撞
    val baiduAboveDp = rememberBaiduLogoAbove(mapView)
    val scaleBarBlockDp = rememberMapScaleBlockDp()
    val density = LocalDensity.current.density
    // 地图容器真实尺寸：fit 按它计算，尺寸变化时重新取景。
    var mapSize by remember { mutableStateOf(IntSize.Zero) }

    val (startPinIcon, finishPinIcon) = rememberTrackPins()
    val loopPinIcon = rememberLoopPin()
    // 刹车减速度标记（尺寸随 density 变化，缓存避免每次重绘重新创建）。
    val brakeDot = remember(density) { brakeDotIcon(density) }

    // 相机锁：取景串行执行，避免相机操作互相覆盖。
    val camLock = remember { Mutex() }

    // 跟随生命周期暂停/恢复地图
    DisposableEffect(owner) {
        // The flag is set true only after mapView.onResume(), and set false before onPause(), so a
        // relaunched effect never sees true while the map is paused.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    mapView.onResume()
                    resumed = true
                }
                Lifecycle.Event.ON_PAUSE -> {
                    resumed = false
                    mapView.onPause()
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on disposal, or when the owner changes, stops events reaching a
        // discarded map.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // A change to any key cancels the running block and redraws everything from scratch.
    LaunchedEffect(points, resumed, mapSize, markMaxSpeed) {
        // Zero size means the container is not measured yet; the size change from onSizeChanged
        // relaunches the block.
        if (!resumed || mapSize == IntSize.Zero) return@LaunchedEffect

        // Throws if the view has no map.
        val map = mapView.map!!
        awaitMapLoaded(map, trackHost)

        val segments = points.toSegments()
        val framePts = TrackCamera.framePoints(points)
        // Pixels to dp: e.g. 1080 px at density 2.75 gives about 392.7 dp.
        val viewW = mapSize.width.toDouble() / density
        val viewH = mapSize.height.toDouble() / density
        // fit 边距：三边各 24dp，其余一边给角标、比例尺和图钉留出空间。
        val insets = TrackCamera.Insets(
            24.0,
            24.0,
            baiduAboveDp.value.toDouble() + scaleBarBlockDp + PIN_CLEAR_DP,
            24.0,
        )
        // No frame points means no fit; label avoidance is then empty and the camera step is
        // skipped.
        val fit = if (framePts.isNotEmpty()) TrackCamera.fit(framePts, viewW, viewH, insets) else null

        var maxMark: MaxSpeedMark? = null
        if (markMaxSpeed) {
            val maxIdx = TrackMath.maxSpeedIndex(points)
            if (maxIdx != null) {
                val maxKmh = TrackMath.maxSpeedKmh(points)
                // 标签放在建议视野经度中线的左侧还是右侧
                val side = if (framePts.isEmpty()) points else framePts
                val maxLon = points[maxIdx].lon
                // Example: frame longitudes 120.0 to 120.4 give a midline of 120.2, so a maximum
                // at 120.3 puts the label on the right.
                val mid = (side.minOf { it.lon } + side.maxOf { it.lon }) / 2
                val labelOnRight = maxLon > mid
                // The first point of the first drawable line and the last point of the last one
                // are the endpoint pins; distinct() drops the duplicate when they coincide.
                val lines = segments.drawable()
                // 避开轨迹两端端点图标（首尾同点时只算一次）
                val avoidDp = if (fit == null) emptyList() else listOfNotNull(
                    lines.firstOrNull()?.firstOrNull(),
                    lines.lastOrNull()?.lastOrNull(),
                ).distinct().map { pt ->
                    MaxSpeedLabelLayout.offsetDp(
                        points[maxIdx].lat, points[maxIdx].lon,
                        pt.latitude, pt.longitude, fit.mpd,
                    )
                }
                val (icon, anchor) = maxSpeedMarkIcon(maxKmh, density, labelOnRight, avoidDp)
                maxMark = MaxSpeedMark(
                    LatLng(points[maxIdx].lat, points[maxIdx].lon),
                    icon,
                    anchor,
                )
            }
        }

        // Drawing happens even without a fit, so a track with no frame points is still shown.
        map.drawTrack(
            segments,
            startPinIcon, finishPinIcon,
            loopPinIcon,
            maxSpeedMark = maxMark,
        )
        map.drawBrakeDots(
            evs = RideMotionReplay.stats(points).brakeEvents,
            ic = brakeDot,
            d = density,
            ctx = context,
        )

        // Only the camera move depends on a fit.
        if (framePts.isEmpty() || fit == null) return@LaunchedEffect
        val bounds = boundsOf(framePts.toLatLng())
        // The dp insets are converted to pixels for the camera move.
        val px = insets.toPx(density)
        // placeFit takes camLock, so overlapping runs cannot interleave camera updates.
        placeFit(map, scale, fit, bounds, px, camLock)
    }

    // Each size change writes mapSize and so restarts the drawing effect.
    Box(
        modifier = modifier.onSizeChanged { mapSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(factory = { embeddedHost }, modifier = Modifier.matchParentSize())
        // Bottom padding equals the logo height, keeping the scale bar above the Baidu logo.
        MapScaleBar(
            metersPerDp = scale.metersPerDp,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 14.dp, bottom = baiduAboveDp),
        )
    }
}
