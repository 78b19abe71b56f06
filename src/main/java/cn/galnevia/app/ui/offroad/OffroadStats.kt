/*
 * Builds distance, ascent and peak-elevation statistics for an off-road track from coordinate
 * pairs and optional per-point elevations. The inputs become TrackPoints once, and that list feeds
 * both the distance sum and the elevation profile.
 */
package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.Elevation
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import kotlin.math.roundToInt

/**
 * Off-road 轨迹静态统计：距离 + 累计爬升 + 最高海拔。
 *
 * 纯数学、无 Android 依赖。
 * 爬升复用纯函数 [Elevation]。
 */
data class OffroadStats(
    /** 总长 m（轨迹折线累加）。 */
    val distanceM: Int,
    /** 累计爬升 m；轨迹无海拔数据时为 null。 */
    val ascentM: Int? = null,
    /** 最高海拔 m；无海拔时为 null。 */
    val maxEleM: Int? = null,
) {
    /**
     * Elevations are matched to points by index, so an elevation list shorter than the points
     * leaves the extra points at NaN.
     */
    companion object {
        /** 从坐标对 + 海拔（缺失为 NaN）组 TrackPoint list，供 [TrackMath] / [Elevation] 使用。 */
        fun trackPoints(
            pts: List<Pair<Double, Double>>,
            ele: List<Double?>,
        ): List<TrackPoint> = pts.mapIndexed { i, (lon, lat) ->
            TrackPoint(lon, lat, ele.getOrNull(i) ?: Double.NaN, 0L, -1.0)
        }

        fun of(pts: List<Pair<Double, Double>>, ele: List<Double?>): OffroadStats {
            val tpts = trackPoints(pts, ele)
            // toInt truncates, so 1234.9 m gives 1234, while the maximum elevation below is
            // rounded (1234.5 gives 1235).
            val distanceM = TrackMath.distanceSumM(tpts).toInt()
            val prof = ElevationProfile.build(tpts)
            // A null profile yields distance-only stats, with ascent and maximum elevation left
            // null.
            return if (prof == null) OffroadStats(distanceM)
            else OffroadStats(
                distanceM = distanceM,
                ascentM = Elevation.fullAscent(tpts, ElevSource.GPS).toInt(),
                maxEleM = prof.maxM.roundToInt(),
            )
        }
    }
}
