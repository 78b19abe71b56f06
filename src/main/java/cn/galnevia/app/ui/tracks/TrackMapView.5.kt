/*
 * Shows a recorded track on a Baidu TextureMapView inside Compose and ties the map's resume, pause
 * and destroy calls to the host lifecycle. TrackMapViewGate checks BaiduMapJniGate first and shows
 * a placeholder text when that check fails. Inside TrackMapView, a lifecycle observer flips
 * mapResumed. While it is true, a LaunchedEffect, the AndroidView update block and size changes
 * reapply map settings and refit the camera. The fit is exact once the container size is known and
 * a size-free hint before that. A private composable draws an animated emblem of three staggered
 * expanding rings and an open arc.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.baidu.mapapi.map.TextureMapView

/**
 * 轨迹详情地图。在 [LifecycleEventObserver] 里随页面生命周期调用百度 [TextureMapView] 的 onResume/onPause。
 */
@Composable
fun TrackMapView(
    points: List<TrackPoint>,
    modifier: Modifier = Modifier,
    /** 路线板快速眼：禁用缩放手势，拟合时使用紧凑边距 */
    glanceCompact: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Mirrors whether the observer last called onResume or onPause. Camera refits happen only
    // while it is true, and onDispose uses it to decide whether a final onPause is still owed.
    var mapResumed by remember { mutableStateOf(false) }
    // Starts at IntSize.Zero, so until the first onSizeChanged, refits go through
    // withFirstCameraHint instead of applyPreciseCamera.
    var containerPx by remember { mutableStateOf(IntSize.Zero) }
    // The map view is created once per composition and destroyed in onDispose.
    val mapView = remember { TextureMapView(context) }

    /** 容器尺寸未知时，先按轨迹拟合镜头 */
    fun TextureMapView.withFirstCameraHint(ordered: List<TrackPoint>) {
        // The center comes from TrackPolylineKit.center. When it is null, the camera and its
        // status limits are left untouched.
        val prim = bd09PrimaryFromWgs84(ordered)
        val built = TrackPolylineKit.center(ordered, prim)
        if (built.center != null) {
            // Null limits are passed here, whereas the precise path installs a zoom range.
            map.setMapStatusLimits(null)
            fitMapToTrackPolyline(this, ordered, centerGcj = built.center, glanceCompact = glanceCompact)
        }
    }

    /** 按容器尺寸精确拟合镜头 */
    fun TextureMapView.applyPreciseCamera(w: Int, h: Int, ordered: List<TrackPoint>) {
        // onSizeChanged can report a zero size, and fitting to zero pixels is skipped.
        if (w <= 0 || h <= 0) return
        val prim = bd09PrimaryFromWgs84(ordered)
        val built = TrackPolylineKit.center(ordered, prim)
        val gc = built.center ?: return
        // Limits are set before the fit, so the fitted zoom falls within the range of 10 to 20.
        map.setMapStatusLimits(
            MapStatusLimits().apply {
                // 限制缩放级别范围
                minZoom = 10f
                maxZoom = 20f
            },
        )
        fitMapToTrackPolylineImmediate(
            view = this,
            orderedPoints = ordered,
            viewWidthPx = w,
            viewHeightPx = h,
            centerGcj = gc,
            glanceCompact = glanceCompact,
        )
    }

    /** @param refit 为 true 时按容器尺寸重新拟合镜头。 */
    fun TextureMapView.applyForeground(refit: Boolean, ordered: List<TrackPoint>) {
        // Every call resets these settings. This covers the zoom gestures that DisposableEffect
        // enabled: they end up disabled when glanceCompact is true.
        map.isOverlayMarquee = false
        val pref =
            AppContainer.appUiStateStore.request.value
                .preferences
        // The map type is read from the theme preference at call time, not captured once.
        map.mapType = mapTypeForThemeMode(pref.theme)
        map.isTrafficEnabled = false
        val us = map.uiSettings
        us.setScrollGesturesEnabled(true)
        us.setRotateGesturesEnabled(false)
        us.setOverlookingGesturesEnabled(false)
        us.setZoomGesturesEnabled(!glanceCompact)
        // With refit false, only the settings above are applied.
        if (!refit) return

        // A measured container gives an exact fit; an unmeasured one falls back to the hint fit.
        val ow = containerPx.width
        val oh = containerPx.height
        if (ow > 0 && oh > 0) {
            applyPreciseCamera(ow, oh, ordered)
        } else {
            withFirstCameraHint(ordered)
        }
    }

    // Keyed on the lifecycle owner and the view, so a change of owner disposes this effect and
    // runs onDestroy.
    DisposableEffect(lifecycleOwner, mapView) {
        mapView.showZoomControls(false)
        val ui = mapView.map.uiSettings
        ui.setScrollGesturesEnabled(true)
        ui.setRotateGesturesEnabled(false)
        ui.setOverlookingGesturesEnabled(false)
        ui.setZoomGesturesEnabled(true)

        // Only ON_RESUME and ON_PAUSE are handled. Destroy happens in onDispose, not on a
        // lifecycle event.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    mapView.onResume()
                    mapResumed = true
                }
                Lifecycle.Event.ON_PAUSE -> {
                    mapView.onPause()
                    mapResumed = false
                }
                else -> Unit
            }
        }

        // A newly added observer is brought up to the current state, so a host that is already
        // resumed delivers ON_RESUME at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Pause runs before destroy when the view is still resumed; keep this order when
            // moving teardown.
            if (mapResumed) mapView.onPause()
            mapView.onDestroy()
        }
    }

    // 主题变化时重新应用底图类型与镜头。
    val themeToken =
        AppContainer.appUiStateStore.request.value
            .preferences.theme.name

    // The effect restarts when mapResumed or themeToken changes. When it restarts with mapResumed
    // true, snapshotFlow emits the current true right away and triggers one refit. The collect
    // then suspends until the next restart. When mapResumed is false, the restarted effect does
    // nothing.
    LaunchedEffect(mapResumed, themeToken) {
        if (mapResumed) {
            androidx.compose.runtime.snapshotFlow { mapResumed }.collect { resumed ->
                if (resumed) {
                    mapView.applyForeground(refit = true, points)
                }
            }
        }
    }

    // The factory returns the remembered instance. update runs on first composition and again when
    // the state it reads changes, refitting only while resumed.
    AndroidView(
        factory = { mapView },
        modifier =
            modifier.onSizeChanged { sz ->
                if (containerPx != sz) {
                    containerPx = sz
                    if (mapResumed) {
                        // While the map is paused, the new size is only stored and is used by the
                        // refit on the next resume.
                        mapView.applyPreciseCamera(sz.width, sz.height, points)
                    }
                }
            },
        update = { mv ->
            mv.applyForeground(refit = mapResumed, ordered = points)
        },
    )
}

/** 全屏地图顶部的太阳光环徽标。 */
@Composable
private fun TrackTwilightEmblemOverlay(
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val inf = rememberInfiniteTransition(label = "track_twilight_emblem")

    // Each ring value runs linearly from 0 to 1 over dur milliseconds and then jumps back to 0.
    // Its first start is delayed by delayMs.
    fun ring(
        dur: Int,
        delayMs: Int,
    ): androidx.compose.runtime.State<Float> {
        val t =
            inf.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        animation =
                            androidx.compose.animation.core.tween(
                                durationMillis = dur,
                                easing = LinearEasing,
                            ),
                        repeatMode = RepeatMode.Restart,
                        initialStartOffset = StartOffset(delayMs),
                    ),
                label = "ring_$delayMs",
            )
        return t
    }

    // Delays of 0, 700 and 1400 within a 2200 ms cycle space the rings about a third of a cycle
    // apart.
    val r0 by ring(2200, 0)
    val r1 by ring(2200, 700)
    val r2 by ring(2200, 1400)

    val glowWhite =
        Brush.radialGradient(
            colors =
                listOf(
                    ForeverSunRoot.copy(alpha = 0.14f),
                    Color.Transparent,
                ),
        )

    // The clickable has no indication, so a tap shows no ripple. The circular clip limits both the
    // tap area and the drawing to an 80 dp circle.
    Box(
        modifier =
            modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(Color.Transparent)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = onTap,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.size(52.dp).background(glowWhite, CircleShape))
        // The 90 dp canvas is wider than its 80 dp parent. The parent's clip crops it, and the
        // largest ring, at 39.6 dp, still fits inside the 40 dp clip radius.
        Canvas(modifier = Modifier.size(90.dp)) {
            fun drawRing(
                progress: Float,
                maxAlpha: Float,
            ) {
                // The radius grows from 0.26 to 0.44 of the smaller side. On 90 dp, that is 23.4
                // dp at progress 0 and 39.6 dp at progress 1.
                val radius = size.minDimension * (0.26f + progress * 0.18f)
                // Opacity fades linearly from maxAlpha to 0 as the ring grows. For example, with
                // maxAlpha 0.52 at progress 0.5, alpha is 0.26.
                val alpha = ((1f - progress) * maxAlpha).coerceIn(0f, maxAlpha)
                drawCircle(
                    color = ForeverSunRoot.copy(alpha = alpha * 0.95f),
                    radius = radius,
                    style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round),
                )
            }

            // Rings drawn later have lower peak opacity, from 0.52 down to 0.24.
            drawRing(r0, 0.52f)
            drawRing(r1, 0.38f)
            drawRing(r2, 0.24f)

            // Starting at 20° and sweeping 320° leaves a 40° gap, between 340° and 20°.
            drawArc(
                brush =
                    Brush.sweepGradient(
                        0f to ForeverSunRoot.copy(alpha = 0.55f),
                        0.25f to ForeverSunGlow.copy(alpha = 0.62f),
                        0.5f to Color.White.copy(alpha = 0.46f),
                        0.75f to ForeverSunGlow.copy(alpha = 0.56f),
                        1f to ForeverSunRoot.copy(alpha = 0.55f),
                    ),
                startAngle = 20f,
                sweepAngle = 320f,
                useCenter = false,
                style =
                    Stroke(
                        width = 1.3.dp.toPx(),
                        cap = StrokeCap.Round,
                    ),
            )
        }
    }
}

/** JNI 就绪后再挂载百度 View，未就绪时显示占位文字。 */
@Composable
fun TrackMapViewGate(
    points: List<TrackPoint>,
    modifier: Modifier = Modifier,
    glanceCompact: Boolean = false,
) {
    val ctx = LocalContext.current
    // The check runs on every composition of the gate. While it returns false, no TextureMapView
    // is created.
    if (!BaiduMapJniGate.tryBindLibs(ctx)) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "正在准备地图引擎…",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    TrackMapView(
        points = points,
        modifier = modifier,
        glanceCompact = glanceCompact,
    )
}

/** [TrackMapViewGate] 空轨迹预览。 */
@Preview(showBackground = true)
@Composable
private fun PreviewTrackMapViewGatePlaceholder() {
    // Renders the gate at a fixed 360 by 240 dp size with no track points.
    TrackMapViewGate(emptyList(), modifier = Modifier.size(width = 360.dp, height = 240.dp))
}
