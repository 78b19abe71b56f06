/*
 * Turns the points sampled during one navigation ride into distance, duration, speeds, ascent, an
 * elevation profile and motion stats through build, and maps the result to a RecordedTrack. build
 * works out every value once from the point list, and the getters below only read those values.
 * hasRideData repeats the point-count and distance test from build, so callers can check validity
 * afterwards.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.RideStats
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint

/**
 * 一次导航骑的采样结果：采样点及由其派生的距离 / 时长 / 均速 / 最高速 / 爬升、
 * 高程剖面 [ElevationProfile] 与体感 [RideMotion]。
 *
 * 只持有纯数据 + 派生量（无 Android 状态）。
 */
data class NavRideCapture(
    val points: List<TrackPoint>,
    /** 采样起始时间（ms），时长按末点时间与它之差计算。 */
    val startMs: Long,
    val durationS: Int,
    val distanceM: Int,
    val avgSpeedKmh: Int,
    val maxSpeedKmh: Int,
    val ascentM: Int,
    val elevSource: ElevSource,
    val profile: ElevationProfile?,
    val motion: RideMotion?,
    /** 平均心率；[build] 不填，保持 null。 */
    val avgBpm: Int? = null,
) {
    /** 点数与累计距离均超过阈值才算有效骑行数据。 */
    val hasRideData: Boolean get() = points.size > MIN_POINTS && distanceM >= MIN_DISTANCE_M

    /** 左倾最大度 / 右倾最大度（无倾角数据则 null）。 */
    val leftDeg: Int? get() = motion?.takeIf { it.hasLean }?.leftDeg
    val rightDeg: Int? get() = motion?.takeIf { it.hasLean }?.rightDeg
    /**
     * When motion is missing because the sample was too short, this counts as zero hard events,
     * not null.
     */
    val hardAccel: Int get() = motion?.hardAccel ?: 0
    val hardBrake: Int get() = motion?.hardBrake ?: 0

    /** 映为待写的 [RecordedTrack]（[title] 由调用方给）。 */
    fun toRecordedTrack(id: String, title: String): RecordedTrack = RecordedTrack(
        id = id, title = title,
        distanceM = distanceM, durationS = durationS,
        maxSpeedKmh = maxSpeedKmh, avgSpeedKmh = avgSpeedKmh, ascentM = ascentM,
        shape = TrackMath.shapeOf(points), elevSource = elevSource.raw,
    )

    companion object {
        /** 点数不超过此值视为样本不足。 */
        const val MIN_POINTS = 5
        /** 累计距离（m）低于此值视为过短。 */
        const val MIN_DISTANCE_M = 100

        /**
         * 把采样点聚合成 [NavRideCapture]，复用 [TrackMath] + [ElevationProfile.build] + [RideStats]。
         * 样本不足（见 [hasRideData]）时最高速 / 爬升为 0，剖面 / 体感为 null。
         */
        fun build(points: List<TrackPoint>, startMs: Long, elevSource: ElevSource, hardG: Double): NavRideCapture {
            val distance = TrackMath.distanceM(points)
            // Whole seconds from startMs to the last point's t, floored at 0. For example, startMs
            // 1000 and last t 61500 give 60. An empty list gives 0.
            val duration = points.lastOrNull()?.let { ((it.t - startMs) / 1000).toInt().coerceAtLeast(0) } ?: 0
            // This is the same test as hasRideData: more than 5 points and at least 100 m. For
            // example, 6 points over 120 m pass, but 5 points never do.
            val enough = points.size > MIN_POINTS && distance >= MIN_DISTANCE_M
            // avgSpeedKmh is computed even for short samples. Only max speed, ascent, profile and
            // motion depend on enough.
            return NavRideCapture(
                points = points,
                startMs = startMs,
                durationS = duration,
                distanceM = distance,
                avgSpeedKmh = TrackMath.avgKmh(distance, duration),
                maxSpeedKmh = if (enough) TrackMath.maxSpeedKmh(points) else 0,
                ascentM = if (enough) TrackMath.ascentM(points, elevSource) else 0,
                elevSource = elevSource,
                profile = if (enough) ElevationProfile.build(points) else null,
                motion = if (enough) RideMotion.of(RideStats.compute(points, hardG)) else null,
            )
        }
    }
}
