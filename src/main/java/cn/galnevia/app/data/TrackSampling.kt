/*
 * Decides for a single fix whether it is accepted, or which gate rejects it and why. Checks run in
 * a fixed order: coordinate validity, accuracy, freshness, minimum step, then jump speed. The
 * first failure is returned, so a point that is both too close and too fast reports TOO_CLOSE. It
 * holds no state; TrackSampler supplies the previous accepted point and handles JUMP results.
 */
package cn.galnevia.app.data

import java.util.Locale
import kotlin.math.abs

/**
 * 轨迹采样的**脏点准入判定**:逐点判定一个采样点该收还是丢,并给出丢弃理由。
 *
 * 纯函数、无状态;跨点的跳变簇状态由 [TrackSampler] 持有。
 */
object TrackSampling {

    /** 相邻两点推算速度上限(km/h),超过即判跳变。 */
    const val MAX_JUMP_KMH = 200.0

    /** 精度上限(米)。 */
    const val MAX_RADIUS_M = 50.0

    /** 采样时刻距今的最大间隔(毫秒),超过即判陈旧。 */
    const val MAX_STALE_MS = 30_000L

    /** 与 [judge] 相同,只返回丢弃理由(null = 收下)。 */
    fun reject(
        lat: Double,
        lon: Double,
        radiusM: Double,
        fixTMs: Long,
        nowMs: Long,
        startedAtMs: Long,
        prev: TrackPoint?,
        minStepM: Double,
    ): String? = judge(lat, lon, radiusM, fixTMs, nowMs, startedAtMs, prev, minStepM).why

    /**
     * 单一真理源:一个采样点该收还是丢(含丢的理由)。
     * @param fixTMs 该点的采样时刻(毫秒)——驱动过旧判定与跳变速度。
     * @param nowMs 此刻(毫秒)。
     * @param startedAtMs 本段录制开始时刻——采样点时刻**不得早于它**,否则是陈旧点。
     * @param prev 上一个被收下的点;为空(第一个点)时不判步长与跳变。
     */
    fun judge(
        lat: Double,
        lon: Double,
        radiusM: Double,
        fixTMs: Long,
        nowMs: Long,
        startedAtMs: Long,
        prev: TrackPoint?,
        minStepM: Double,
    ): SampleVerdict {
        // 1. 坐标本身:NaN/±Inf 无效;绝对值小于 0.001 或超出经纬度范围按占位值处理。
        if (lat.isNaN() || lat.isInfinite() || lon.isNaN() || lon.isInfinite()) {
            return SampleVerdict(SampleGate.INVALID, "坐标无效")
        }
        // Near-zero values count as placeholders, so lat 0.0005 fails even though it is a real
        // latitude; the ranges also reject absolute latitudes above 90 and longitudes above 180.
        if (abs(lat) !in 0.001..90.0 || abs(lon) !in 0.001..180.0) {
            return SampleVerdict(SampleGate.INVALID, "坐标是占位值")
        }

        // 2. 精度。
        if (radiusM.isNaN() || radiusM.isInfinite() || radiusM !in 0.0..MAX_RADIUS_M) {
            // A negative radius also lands here; only 0 to 50 m inclusive passes.
            return SampleVerdict(SampleGate.ACCURACY, "精度 ${fmt(radiusM)}m 超过 50m")
        }

        // 3. 新鲜度:早于录制开始或距今过久都算陈旧。
        if (fixTMs < startedAtMs) return SampleVerdict(SampleGate.STALE, "采样时刻早于录制开始(陈旧点)")
        val staleMs = nowMs - fixTMs
        // A fix timestamped after nowMs gives a negative staleMs and passes; only an age over 30 s
        // fails, and it is reported in whole seconds.
        if (staleMs > MAX_STALE_MS) {
            return SampleVerdict(SampleGate.STALE, "采样时刻距今 ${staleMs / 1000}s(陈旧点)")
        }

        // 4. 步长:只吃距上一采样点够远的。
        if (prev != null) {
            val stepM = TrackMath.haversine(prev.lat, prev.lon, lat, lon)
            if (stepM < minStepM) {
                return SampleVerdict(SampleGate.TOO_CLOSE, "与上一点相距 ${fmt(stepM)}m,不足 ${fmt(minStepM)}m")
            }
            // 5. 跳变:按采样时刻间隔推算速度;时刻不递增时不判。
            val dtS = (fixTMs - prev.t) / 1000.0
            // Non-increasing timestamps skip the speed check. Example: 300 m in 5 s is 216 km/h,
            // which is over 200, so the point is a JUMP.
            if (dtS > 0.0) {
                val kmh = stepM / dtS * 3.6
                if (kmh > MAX_JUMP_KMH) {
                    return SampleVerdict(SampleGate.JUMP, "推算 ${kmh.toInt()}km/h 超过 200km/h(跳变点)")
                }
            }
        }
        return SampleVerdict(SampleGate.OK, null)
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale.
     */
    private fun fmt(v: Double): String = "%.1f".format(Locale.US, v)
}
