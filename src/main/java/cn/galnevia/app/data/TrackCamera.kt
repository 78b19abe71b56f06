/*
 * Computes a map camera centre and metres-per-pixel density that fit a track inside a view minus
 * four edge insets. The point overload keeps gap-split runs of two or more points, takes their
 * bounding box and hands it to the box overload for the math.
 */
package cn.galnevia.app.data

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

/**
 * 轨迹自适应镜头（纯数学）。
 *
 * 各边等比算米密度：经度用中纬度 cos 缩放使东西/南北同尺；留白为上下左右四边独立带。
 */
object TrackCamera {

    /** 镜头中心与米密度（米/像素）。 */
    data class Fit(val lat: Double, val lon: Double, val mpd: Double)

    /** 相机可调的最小米密度（= RideZoom.TARGET_MPD[0]）。 */
    val MIN_MPD: Double
        get() = RideZoom.TARGET_MPD[0]

    /** 四边留白。 */
    data class Insets(val top: Double, val left: Double, val bottom: Double, val right: Double)

    /** 仅算相机锁（纯数学）。null ⇒ 视图尺寸无效。 */
    fun fit(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double, viewW: Double, viewH: Double, insets: Insets): Fit? {
        /**
         * Also rejects NaN sizes, since the negated comparison is true for NaN.
         */
        if (!(viewW > 0 && viewH > 0)) return null
        val latT = (minLat + maxLat) / 2
        /**
         * Metres per degree of longitude shrink with the cosine of the mid latitude; the floor
         * keeps the divisor positive near the poles.
         */
        val kmLon = 111_194.92664455873 * cos(PI * latT / 180.0).coerceAtLeast(1e-6)
        val usableW = (viewW - insets.left - insets.right).coerceAtLeast(1.0)
        val usableH = (viewH - insets.top - insets.bottom).coerceAtLeast(1.0)
        /**
         * The axis needing more metres per pixel wins: a box 0.01° tall in 500 px needs about 2.2
         * m/px.
         */
        val mine = max(((maxLon - minLon) * kmLon / usableW), ((maxLat - minLat) * 111_194.92664455873 / usableH))
        val mpd = max(mine, MIN_MPD)
        /**
         * Half the inset difference, converted to degrees at the final density, shifts the centre
         * so the track sits in the un-inset area.
         */
        val latOffsetKm = (insets.top - insets.bottom) / 2.0
        val lonOffsetKm = (insets.left - insets.right) / 2.0
        return Fit(
            lat = latT + latOffsetKm * mpd / 111_194.92664455873,
            lon = (minLon + maxLon) / 2 - lonOffsetKm * mpd / kmLon,
            mpd = mpd,
        )
    }

    /** 包围盒 ← 轨迹点；null ⇒ 无点。 */
    fun fit(pts: List<TrackPoint>, viewW: Double, viewH: Double, insets: Insets): Fit? {
        val pts2 = framePoints(pts)           // 所有 ≥2 点的段拼接
        if (pts2.isEmpty()) return null
        val minLat = pts2.minOf { it.lat }; val maxLat = pts2.maxOf { it.lat }
        val minLon = pts2.minOf { it.lon }; val maxLon = pts2.maxOf { it.lon }
        return fit(minLat, maxLat, minLon, maxLon, viewW, viewH, insets)
    }

    // gap 折段 → 拼接所有 ≥2 点的段
    fun framePoints(pts: List<TrackPoint>): List<TrackPoint> {
        val segs = ArrayList<TrackPoint>(pts.size); var cur = mutableListOf<TrackPoint>()
        // A gap point closes the current run and starts the next, and a run is kept only if it has
        // two or more points.
        for (p in pts) { if (p.gap) { if (cur.isNotEmpty()) { if (cur.size >= 2) segs.addAll(cur); cur = mutableListOf() }; cur.add(p) } else cur.add(p) }
        if (cur.size >= 2) segs.addAll(cur)
        return if (segs.isEmpty()) pts else segs    // 无有效段 → 全集兜底
    }

    private const val EARTH_R = 6_371_000.0           // 米
    const val EDGE_DP = 24.0                          // 边缘留白
}
