/*
 * Decides whether a scale-bar meters-per-dp reading is believable. When the map is rotated,
 * plausibleMetersPerDp takes the expected value from a stored calibration; otherwise it divides
 * the visible east-west span by the map width in dp. scaleReadingPlausible then accepts readings
 * within a factor of 1.5 either side. If the map, calibration, target or bounds are missing, there
 * is no expected value and the reading is accepted.
 */
package cn.galnevia.app.ui.map

import android.util.Log
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.tracks.Calib
import com.baidu.mapapi.map.BaiduMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow

/** 比例尺读数合理性倍率：读数落入 [expect/R, expect×R] 才信。 */
const val SCALE_PLAUSIBLE_RATIO = 1.5

/** 期望 metersPerDp = 视野横向跨度（米）÷ 地图宽度（dp）；宽度过小或跨度无效 → null。 */
fun expectedMpdFromSpan(spanMeters: Double, widthDp: Float): Double? =
    if (widthDp <= 1f || spanMeters <= 0.0 || spanMeters.isInfinite() || spanMeters.isNaN()) null
    else spanMeters / widthDp

/** 由标定反推期望 metersPerDp：mpd × 2^(标定 zoom − zoom) × cos(lat) / cos(标定 lat)；
 *  分母夹 1e-6 防极点除零。 */
internal fun expectedMpdFromCalib(c: Calib, zoom: Float, lat: Double): Double =
    c.mpd * 2.0.pow((c.zoom - zoom).toDouble()) *
        cos(Math.toRadians(lat)) / cos(Math.toRadians(c.lat)).coerceAtLeast(1e-6)

/** 比例尺读数可信判定：地图旋转时按标定反推期望值，否则按视野横向跨度计算；无期望值时放行。 */
internal fun plausibleMetersPerDp(map: BaiduMap?, widthPx: Int, density: Float, v: Double, calib: Calib?): Boolean {
    // With no map there is nothing to compare against, so the reading passes.
    val st = map?.mapStatus ?: return true
    val rotated = abs(st.rotate) > 0.5f
    val expect = if (rotated) {
        val lat = st.target?.latitude
        // Calibrated at zoom 15 and the same latitude, a map at zoom 16 expects half the
        // calibrated mpd.
        if (calib != null && lat != null) expectedMpdFromCalib(calib, st.zoom, lat) else null
    } else {
        val b = st.bound
        val sw = b?.southwest
        val ne = b?.northeast
        if (sw == null || ne == null) null
        else expectedMpdFromSpan(
            TrackMath.haversine((sw.latitude + ne.latitude) / 2, sw.longitude, (sw.latitude + ne.latitude) / 2, ne.longitude),
            widthPx / density
        )
    }
    // With an expected value of 10, readings from about 6.67 up to 15 pass.
    val ok = scaleReadingPlausible(v, expect)
    // 仅转角态记录拒绝日志
    if (!ok && rotated)
        Log.d("WTScale", "reject(转角 ${st.rotate}°):读数 $v 期望 $expect")
    return ok
}

/** 读数判定：期望值缺失或无效时放行。 */
fun scaleReadingPlausible(v: Double, expect: Double?): Boolean =
    expect == null || !(expect > 0.0) || expect.isInfinite() || expect.isNaN() ||
        (v <= expect * SCALE_PLAUSIBLE_RATIO && expect / SCALE_PLAUSIBLE_RATIO <= v)

/**
 * Ten re-reads at this interval add up to 2000 ms.
 */
const val SCALE_RETRY_MS = 200L   // 重读间隔（毫秒）
const val SCALE_RETRY_MAX = 10    // 最多重读次数
