/*
 * Picks how a navigation ride's track points are handled from the recording settings and
 * simulation state. outcome then turns that mode and the points into a persist flag and the points
 * to carry.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.TrackPoint

/**
 * 导航骑的轨迹处理模式，由 [Companion.decide] 得出：
 *  - [FROM_FREE_RIDE] = 自由骑行录制中。
 *  - [OFF]            = 模拟且不录制。
 *  - [MEMORY_ONLY]    = 模拟但录制，或非模拟且不自动录制。
 *  - [PERSIST]        = 非模拟且自动录制。
 */
enum class NavTrackMode {
    OFF, PERSIST, MEMORY_ONLY, FROM_FREE_RIDE;

    /** [persist]：是否持久化；[evidence]：带出的点。 */
    data class Outcome(val persist: Boolean, val evidence: List<TrackPoint>)

    /** 只有 [PERSIST] 持久化；[OFF] 不带点，其余模式在 [evidenceWanted] 时带出 [points]。 */
    fun outcome(points: List<TrackPoint>, evidenceWanted: Boolean): Outcome = when (this) {
        OFF -> Outcome(false, emptyList())
        /**
         * Only PERSIST sets persist to true. When evidenceWanted is false, every mode yields an
         * empty list.
         */
        PERSIST -> Outcome(true, if (evidenceWanted) points else emptyList())
        MEMORY_ONLY -> Outcome(false, if (evidenceWanted) points else emptyList())
        FROM_FREE_RIDE -> Outcome(false, if (evidenceWanted) points else emptyList())
    }

    companion object {
        /** 由录制设置与模拟态决定模式。 */
        fun decide(
            autoRecord: Boolean,
            freeRideRecording: Boolean,
            simulated: Boolean,
            simulateRecord: Boolean = false,
        ): NavTrackMode = when {
            // An ongoing free-ride recording wins over both simulation and autoRecord, so it is
            // checked first.
            freeRideRecording -> FROM_FREE_RIDE
            // In simulation autoRecord is ignored, and only simulateRecord chooses between
            // MEMORY_ONLY and OFF.
            simulated -> if (simulateRecord) MEMORY_ONLY else OFF
            autoRecord -> PERSIST
            else -> MEMORY_ONLY
        }

        /** 只取时间戳 ≥ [sinceMs] 的点。 */
        fun sliceSince(points: List<TrackPoint>, sinceMs: Long): List<TrackPoint> =
            points.filter { it.t >= sinceMs }
    }
}
