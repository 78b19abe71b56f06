/*
 * Builds a ride credit from either a recorded track or a finished navigation. A track carries its
 * distance, creation time, ascent, top speed and loop flag, while a navigation carries only
 * distance and time and leaves the other metrics at zero and false.
 */
package cn.galnevia.app.data

/**
 * 骑行沉淀统一入口 —— 来源为录制轨迹或结束导航.
 *
 * 两个生产者：
 *  - [fromTrack]      —— 录制轨迹
 *  - [fromNavigation] —— 结束导航
 */
data class RideCredit(
    val distanceM: Long,
    val atMs: Long,
    val source: Source,
    val ascentM: Int = 0,
    val maxSpeedKmh: Int = 0,
    val isLoop: Boolean = false,
) {
    enum class Source { TRACK, NAVIGATION }

    companion object {
        /**
         * 录制轨迹路径。原样带上 [RecordedTrack] 的指标（升高/最高速/是否环线）。
         */
        fun fromTrack(t: RecordedTrack): RideCredit = RideCredit(
            distanceM = t.distanceM.toLong(),
            atMs = t.createdAt,
            source = Source.TRACK,
            ascentM = t.ascentM,
            maxSpeedKmh = t.maxSpeedKmh,
            isLoop = isLoop(t),
        )

        /**
         * 导航结束路径。只带路线长度，其余指标留默认值；时间默认为当前时刻。
         */
        fun fromNavigation(distanceM: Long, atMs: Long = System.currentTimeMillis()): RideCredit =
            RideCredit(
                distanceM = distanceM,
                atMs = atMs,
                source = Source.NAVIGATION,
            )

        /**
         * 是否环线：
         *  - 有 [RecordedTrack.shape] 时以它为准；
         *  - 否则起终点名非空且相同即算环线。
         */
        fun isLoop(t: RecordedTrack): Boolean =
            t.shape?.let { it == "loop" } ?: run {
                // This runs only when shape is null, so any other shape, even with matching names,
                // gives false. Null names become empty, so a missing start name never counts as a
                // loop.
                val start = t.startName ?: ""
                start.isNotEmpty() && start == (t.endName ?: "")
            }
    }
}
