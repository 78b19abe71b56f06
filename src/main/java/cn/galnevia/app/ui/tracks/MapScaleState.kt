/*
 * Reads the Baidu map's metres per dp and checks it, then calibrates how zoom relates to scale.
 * readAtRest calls read and stores a Calib from the zoom, the reading and the centre latitude.
 * rawZoomFor and zoomFor invert that Calib to find a zoom for a target scale, so they return null
 * until a calibration succeeds. settleNow and settle poll every 80 ms, up to 24 times. zoomFor
 * clears calib when its result is implausible, and the plausibility check in read uses whatever
 * calib is current.
 */
package cn.galnevia.app.ui.tracks

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.ui.map.metersPerDpOf
import cn.galnevia.app.ui.map.plausibleMetersPerDp
import com.baidu.mapapi.map.TextureMapView
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.ln

/**
 * 地图比例尺:读取并校验当前的米/dp,静止时按当前 zoom 与中心纬度标定 [calib],
 * 再据此把目标米/dp 换算成 zoom。
 */
internal class MapScaleState(private val mapView: TextureMapView, private val density: Float) {
    /**
     * This is Compose state, so readers recompose when it changes. Only a successful read changes
     * it.
     */
    var metersPerDp: Double by mutableStateOf(0.0); private set
    var calib: Calib? = null; private set

    /** 读一次米/dp;非正或不合理 → false,否则刷新 [metersPerDp] 并返回 true。 */
    fun read(): Boolean {
        val map = mapView.map
        val read = metersPerDpOf(map, density)
        if (read <= 0.0) return false
        if (!plausible(read)) return false
        metersPerDp = read
        return true
    }

    /** 读成功后用当前 zoom、读数与中心纬度建 [calib];地图状态或中心点缺失 → false。 */
    fun readAtRest(): Boolean {
        if (!read()) return false
        mapView.map?.mapStatus?.let { s ->
            s.target?.let {
                // This is the only place calib is set.
                calib = Calib(s.zoom, metersPerDp, it.latitude)
                return true
            }
        }
        return false
    }

    /** 标定之后的目标档;算出的 zoom 非有限或不在 13~20 → 丢 calib,返 null。 */
    fun zoomFor(targetMpd: Double, atLat: Double? = null): Float? {
        val cal = calib ?: return null
        val zoom = rawZoomFor(targetMpd, atLat) ?: Float.NaN
        // A zoom outside 13 to 20 clears calib. Later zoomFor calls then return null until
        // readAtRest succeeds again.
        if (zoom.isFinite() && zoom in 13f..20f) return zoom
        Log.w("WTZoom", "校准值不可信,丢弃:calib=$cal 目标 $targetMpd 米/dp → 算出 z=$zoom(合理带 13.0~20.0)")
        calib = null
        return null
    }

    /** 校准后的原算式;无 calib、目标非正或结果非有限 → null,不丢 calib。 */
    fun rawZoomFor(targetMpd: Double, atLat: Double? = null): Float? {
        val cal = calib ?: return null
        if (targetMpd <= 0.0) return null
        // Scale changes with the cosine of latitude. The clamp applies only to the calibration
        // cosine, which keeps the divisor away from zero.
        val ratio = atLat?.let { cos(Math.toRadians(it)) / cos(Math.toRadians(cal.lat)).coerceAtLeast(1e-6) } ?: 1.0
        // Each zoom step halves metres per dp. A calib of zoom 15 at 2 m/dp with a 1 m/dp target
        // and ratio 1 gives 15 + log2(2) = 16.
        val zoom = (cal.zoom + ln(cal.mpd * ratio / targetMpd) / ln(2.0)).toFloat()
        return if (zoom.isFinite()) zoom else null
    }

    /** 读数是否合理,交给 [plausibleMetersPerDp] 结合当前标定判断。 */
    private fun plausible(v: Double): Boolean = plausibleMetersPerDp(mapView.map, mapView.width, density, v, calib)

    /** 立即尝试标定,失败则每 80ms 重试,最多 24 次。 */
    suspend fun settleNow() {
        // Returns on the first success. If every attempt fails, it waits 24 × 80 ms in total and
        // gives up quietly.
        repeat(24) { if (readAtRest()) return; delay(80) }
    }

    /** 当前摄像头状态;地图或中心点还没有时返 null。 */
    val camera: CameraKey? get() =
        mapView.map?.mapStatus?.let { s -> s.target?.let { CameraKey(s.zoom, it.latitude, it.longitude) } }

    /** 等相机离开 [before] 后再读一次并标定;每 80ms 检查一次,最多 24 次,等不到返 false。 */
    suspend fun settle(before: CameraKey?): Boolean {
        repeat(24) {
            delay(80)
            // readAtRest is tried only after camera differs from before. A null before with a
            // known camera passes at once.
            if (camera != before && readAtRest()) return true
        }
        Log.d("WTZoom", "settle 没等到:before=$before now=${camera} 读数=$metersPerDp")
        return false
    }
}
