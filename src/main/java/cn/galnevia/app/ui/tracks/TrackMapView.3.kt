package cn.galnevia.app.ui.tracks

import android.util.Log
import cn.galnevia.app.data.TrackCamera
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Frames a track fit. It computes the raw zoom for the target metres per dp. Inside the 13..20 band
 * the camera goes through [placeAt]. Outside the band, or when no zoom can be computed, it falls
 * back to newLatLngBounds with the given pixel padding.
 */
internal suspend fun placeFit(
    map: BaiduMap,
    scale: MapScaleState,
    fit: TrackCamera.Fit,
    bounds: LatLngBounds,
    padPx: IntArray,
    lock: Mutex,
    stillWanted: () -> Boolean = { true },
) {
    val target = LatLng(fit.lat, fit.lon)
    if (scale.calib == null) {
        lock.withLock { scale.settleNow() }
    }
    var z = scale.rawZoomFor(fit.mpd, fit.lat)
    if (z == null) {
        // No calibration yet: jump to a reference zoom, let it settle, then ask again
        lock.withLock {
            // Checked inside the lock, so a fit that has been superseded while waiting never moves
            // the camera.
            if (!stillWanted()) return
            val cam = scale.camera
            runCatching { map.setMapStatus(camStatus(target, 18.3f, 0f)) }
            if (!scale.settle(cam)) scale.settleNow()
        }
        z = scale.rawZoomFor(fit.mpd, fit.lat)
    }
    // This also covers calibration still failing after the reference-zoom jump.
    if (z == null || z !in 13f..20f) {
        Log.d("WTZoom", "取景 fit:目标 ${"%.2f".format(fit.mpd)} 米/dp → z=$z(带外,退回 newLatLngBounds)")
        lock.withLock {
            if (!stillWanted()) return
            // Level any rotation before fitting bounds, so the bounds fit starts from an unrotated
            // camera.
            if ((map.mapStatus?.rotate ?: 0f) != 0f) {
                runCatching { map.setMapStatus(camStatus(target, null, 0f)) }
            }
            // Capture the camera before the move so settle can wait for a change from it. If it
            // reports none, settleNow is used instead.
            val cam = scale.camera
            runCatching {
                map.setMapStatus(
                    MapStatusUpdateFactory.newLatLngBounds(bounds, padPx[0], padPx[1], padPx[2], padPx[3])
                )
            }
            if (!scale.settle(cam)) scale.settleNow()
        }
        return
    }
    Log.d("WTZoom", "取景 fit:目标 ${"%.2f".format(fit.mpd)} 米/dp → z≈$z(带内,newLatLngZoom)")
    placeAt(map, scale, target, fit.mpd, lock, 0f, stillWanted)
}

/** Insets in dp to pixels, ordered left, top, right, bottom. */
internal fun TrackCamera.Insets.toPx(density: Float): IntArray = intArrayOf(
    Math.round(left * density).toInt(),
    Math.round(top * density).toInt(),
    Math.round(right * density).toInt(),
    Math.round(bottom * density).toInt(),
)
