/*
 * Puts brake-event dots on a Baidu map with a tap-to-toggle label bubble, keeps start, end and
 * loop pin bitmaps per screen density, and moves the camera to a point at a zoom derived from a
 * metres-per-dp target. placeAt leans on MapScaleState for calibration and readings. Each camera
 * change and read-back runs under the shared placeLock, so two placements never interleave their
 * steps.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import cn.galnevia.app.data.RideStats
import cn.galnevia.app.data.brakeLabel
import cn.galnevia.app.ui.map.wtEndPin
import cn.galnevia.app.ui.map.wtLoopPin
import cn.galnevia.app.ui.map.wtStartPin
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdate
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * This file holds part of the track map view code: brake markers on the map,
 * the pin bitmaps kept across recompositions, the camera status helper, and
 * the coroutine that steps the map zoom into place.
 */
/** 刹车点标记:点击才弹含刹车标签的气泡。 */
internal fun BaiduMap.drawBrakeDots(evs: List<RideStats.Event>, ic: BitmapDescriptor, d: Float, ctx: Context) {
    evs.forEach {
        (addOverlay(MarkerOptions().position(LatLng(it.lat, it.lon)).icon(ic).anchor(0.5f, 0.5f)) as? Marker)
            ?.extraInfo = Bundle().apply { putString("wt.brakeLabel", RideStats.brakeLabel(it.g)) }
    }
    // Captured by the listener below: a second tap on the same position hides the bubble and
    // clears this, so a third tap shows it again.
    var lastClicked: LatLng? = null   // 刹车气泡点击 toggle(同点再点即收)
    setOnMarkerClickListener { mk ->
        val label = mk.extraInfo?.getString("wt.brakeLabel") ?: return@setOnMarkerClickListener false
        if (lastClicked == mk.position) { hideInfoWindow(); lastClicked = null; return@setOnMarkerClickListener true }
        val bubble = TextView(ctx).apply {
            text = label
            textSize = 13f
            setTextColor(AppColors.ink.toArgb())
            // d is the density in px per dp, so with d = 3 the padding is 30 px sideways and 18 px
            // vertically.
            setPadding((10 * d).toInt(), (6 * d).toInt(), (10 * d).toInt(), (6 * d).toInt())
            background = GradientDrawable().apply { setColor(AppColors.card.toArgb()); cornerRadius = 8 * d; setStroke(d.toInt().coerceAtLeast(1), AppColors.line.toArgb()) }
        }
        // The negative y offset lifts the bubble 12 dp above the dot, so −30 px at d = 2.5.
        showInfoWindow(InfoWindow(bubble, mk.position, -(d * 12f).toInt()))
        lastClicked = mk.position
        true
    }
}

/** 起/终点图钉:按屏幕密度缓存,无需逐重组重绘。 */
@Composable
internal fun rememberTrackPins(): Pair<BitmapDescriptor, BitmapDescriptor> {
    val d = LocalDensity.current.density
    // Keyed on density, so the bitmaps are rebuilt only when density changes.
    return remember(d) { wtStartPin(d) to wtEndPin(d) }
}

/** 环线图钉(同 [rememberTrackPins]):密度不变就不重绘。 */
@Composable
internal fun rememberLoopPin(): BitmapDescriptor {
    val d = LocalDensity.current.density
    return remember(d) { wtLoopPin(d) }
}

/** 带旋转角的相机状态;[z] 为 null 时不改缩放级别。 */
internal fun camStatus(p: LatLng, z: Float?, rotate: Float): MapStatusUpdate =
    MapStatusUpdateFactory.newMapStatus(
        MapStatus.Builder().target(p).apply { if (z != null) zoom(z) }.rotate(rotate).build()
    )

/**
 * 落镜头:直接 setMapStatus 设目标、缩放和旋转,最多三轮。
 * 每轮在 [placeLock] 内先判 [stillWanted],等读数稳定后按新读数重算缩放级别,差值足够小就停。
 */
internal suspend fun placeAt(
    map: BaiduMap,
    scale: MapScaleState,
    p: LatLng,
    mpd: Double,
    placeLock: Mutex,
    rotate: Float = 0f,
    stillWanted: () -> Boolean = { true },
) {
    // 尚未标定时先在锁内补定一次。
    if (scale.calib == null) placeLock.withLock { scale.settleNow() }
    // When zoomFor gives null, the first pass uses the fixed fallback 18.3.
    val z = floatArrayOf(scale.zoomFor(mpd, p.latitude) ?: 18.3f)
    repeat(3) { pass ->
        placeLock.withLock {
            // This return leaves placeAt entirely through the inline withLock and repeat,
            // releasing the lock.
            if (!stillWanted()) return
            val before = scale.camera
            // A failing setMapStatus is swallowed, so the pass still reads back the camera.
            runCatching { map.setMapStatus(camStatus(p, z[0], rotate)) }
            // settle 未等到稳定时再立即补定一次。
            if (!scale.settle(before)) scale.settleNow()
            // With no computed zoom or no current zoom, the placement gives up without further
            // passes.
            val c = scale.zoomFor(mpd, p.latitude) ?: return
            val cur = map.mapStatus?.zoom ?: return
            Log.d("WTZoom", "落镜头第 ${pass + 1} 轮:现在 z=$cur 该用 z=$c 读数=${scale.metersPerDp}")
            // Converged, for example c = 17.204 against cur = 17.2; with c = 17.25 the next pass
            // retries at 17.25.
            if (abs(c - cur) < 0.01f) return
            z[0] = c
        }
    }
}
