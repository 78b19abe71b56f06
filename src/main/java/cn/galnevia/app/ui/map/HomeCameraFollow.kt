/*
 * Pure checks that decide whether the home camera recenters on a location fix. fresh filters a fix
 * by type, accuracy radius and age, parked tests that the camera still sits where it was last
 * auto-parked, and shouldFollow combines the parked result with the centre-to-fix distance.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.data.TrackMath

object HomeCameraFollow {
    /** 定位新鲜度：只认定位类型 61 与 161，精度 ≤500m，且时间戳不超过 10 秒。 */
    private val FRESH_TYPES = setOf(61, 161)
    /**
     * The radius must be strictly positive as well, so 0f fails and 500f passes while 500.1f
     * fails.
     */
    const val FRESH_MAX_RADIUS_M = 500f
    /**
     * The age is nowWallMs minus fixWallMs: now 20000 with fix 9000 gives 11000, which is stale. A
     * fixWallMs of 0 or less skips the age test.
     */
    const val FRESH_MAX_AGE_MS = 10_000L

    /**
     * 首页选择性跟随相机的停泊/跟随判定（纯函数）。
     *
     * - 停泊：无手势、缩放与上次自动停泊时一致、且中心仍在自动停泊点附近。
     * - 新鲜度：定位类型、精度与时间戳都满足要求才可用于跟随；无时间戳时不判陈旧。
     * - 跟随：停泊态下 fix 与当前相机中心相距超过 2000m 才居中。
     */
    fun fresh(locType: Int, radiusM: Float, fixWallMs: Long, nowWallMs: Long): Boolean =
        locType in FRESH_TYPES &&
            radiusM > 0f && radiusM <= FRESH_MAX_RADIUS_M &&
            (fixWallMs <= 0L || nowWallMs - fixWallMs <= FRESH_MAX_AGE_MS)

    /**
     * 相机离"上次自动停泊点"不超过此距离（米）、且缩放差很小，即视作仍停泊在该点。
     */
    const val PARKED_M = 30.0

    /**
     * 是否处于停泊态（无手势 + 缩放未变 + 离上次自动停泊点很近）。
     */
    fun parked(
        gestured: Boolean,
        autoLat: Double,
        autoLon: Double,
        autoZoom: Float,
        centerLat: Double,
        centerLon: Double,
        zoom: Float,
    ): Boolean = !gestured &&
        kotlin.math.abs(zoom - autoZoom) < 0.01f &&
        TrackMath.haversine(autoLat, autoLon, centerLat, centerLon) <= PARKED_M

    /** 仅停泊且 fix 与当前相机中心相距超过 2000m 时才居中。 */
    const val FOLLOW_M = 2_000.0

    /**
     * When parked is false, && skips the haversine call. The test is strict, so a fix exactly 2000
     * m away does not recenter.
     */
    fun shouldFollow(parked: Boolean, centerLat: Double, centerLon: Double, fixLat: Double, fixLon: Double): Boolean =
        parked && TrackMath.haversine(centerLat, centerLon, fixLat, fixLon) > FOLLOW_M
}
