/*
 * Converts a GPS point to BD-09 through one converter that all callers share and that is guarded
 * by a lock.
 */
package cn.galnevia.app.ui.offroad

import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.CoordinateConverter

/**
 * 入口坐标转换：在地图 SDK（SDKInitializer）初始化之后把 GPS 坐标转成 BD-09。
 */
object OffroadCoord {
    private val converter by lazy { CoordinateConverter().from(CoordinateConverter.CoordType.GPS) }

    /** GPS → BD-09；SDK 未初始化或转换失败返回 null。 */
    fun bd09(
        lat: Double,
        lon: Double,
    ): Pair<Double, Double>? {
        if (!SDKInitializer.isInitialized()) return null
        return runCatching {
            val out =
                synchronized(converter) {
                    converter.coord(LatLng(lat, lon)).convert()
                }
            out.latitude to out.longitude
        }.getOrNull()
    }
}
