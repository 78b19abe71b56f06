/*
 * Decides whether a recorded track may be published to the community. evaluate trims the points
 * with TrackTrim, keeps only the longest continuous segment, and requires that segment to reach
 * MIN_PUBLISH_DISTANCE_M. A passing track yields a Plan whose statistics are all measured on that
 * segment, except trimmedDistanceM, which spans every trimmed segment. prepare loads the stored
 * points and elevation source from TrackStore and feeds them through evaluate.
 */
package cn.galnevia.app.data

/**
 * 一条轨迹，能不能发到社区。
 */
object TrackPublishReady {

    /** 1 公里——发到社区的最小长度。 */
    const val MIN_PUBLISH_DISTANCE_M = 1_000

    sealed interface Outcome {
        data class Ready(val plan: Plan) : Outcome
        data class Blocked(val reason: String) : Outcome
    }

    /**
     * 过门的轨迹该带上的东西。
     */
    data class Plan(
        val points: List<TrackPoint>,
        val start: TrackPoint,
        val end: TrackPoint,
        val distanceM: Int,
        val ascentM: Int,
        val curviness: Double,
        val durationS: Int,
        val maxSpeedKmh: Int,
        val avgSpeedKmh: Int,
        /** 隐去起终点后整条轨迹（含所有段）的长度。 */
        val trimmedDistanceM: Int,
        /** 隐去起终点后轨迹的段数。 */
        val segments: Int,
    )

    /**
     * @param points 原始轨迹点。
     * @param elevSource 计算爬升所用的高度来源。
     */
    fun evaluate(points: List<TrackPoint>, elevSource: ElevSource = ElevSource.GPS): Outcome {
        val trimmed = TrackTrim.trim(points)
        /**
         * A null result or fewer than two points after trimming is blocked with the plain
         * too-short message.
         */
        if (trimmed == null || trimmed.size < 2) {
            return Outcome.Blocked(BLOCK_TOO_SHORT)
        }
        // 长度只在最长的连续一段上判
        val best = TrackMath.longestSegment(trimmed)
        val segmentCount = TrackMath.segmentCount(trimmed)
        val distanceM = TrackMath.distanceM(best)
        /**
         * A single-segment track gets BLOCK_TOO_SHORT. With several segments, the message reports
         * the gaps. For example, three segments whose longest is 800 m give blockFragmented(800,
         * 3), which mentions 2 location jumps.
         */
        if (best.size < 2 || distanceM < MIN_PUBLISH_DISTANCE_M) {
            return Outcome.Blocked(
                if (segmentCount > 1) blockFragmented(distanceM, segmentCount) else BLOCK_TOO_SHORT
            )
        }
        val seg = Plan(
            points           = best,
            start            = best.first(),
            end              = best.last(),
            distanceM        = distanceM,
            ascentM          = TrackMath.ascentM(best, elevSource),
            curviness        = TrackMath.curviness(best),
            durationS        = TrackMath.durationS(best),
            maxSpeedKmh      = TrackMath.maxSpeedKmh(best),
            avgSpeedKmh      = TrackMath.avgSpeedKmh(best),
            trimmedDistanceM = TrackMath.distanceM(trimmed),
            segments         = segmentCount,
        )
        return Outcome.Ready(seg)
    }

    /** 读本机的点并过门:能发给出计划,不能发以原因失败。 */
    suspend fun prepare(trackId: String): Result<Plan> {
        val source = ElevSource.of(TrackStore.tracks.find { it.id == trackId }?.elevSource)
        // The Blocked reason becomes the message of the IllegalStateException in the failed
        // Result.
        return when (val o = evaluate(TrackStore.load(trackId), source)) {
            is Outcome.Ready -> Result.success(o.plan)
            is Outcome.Blocked -> Result.failure(IllegalStateException(o.reason))
        }
    }

    val PUBLISHABLE_HINT = "起终点各 400 米会自动隐去,审核通过后摩友就能复刻这条路。"

    val BLOCK_TOO_SHORT = "暂不能发布到社区:隐去起终点各 400 米后不足 1 公里。"

    /**
     * 轨迹断成多段、且最长的一段不足 1 公里时的提示。
     */
    fun blockFragmented(longestM: Int, segments: Int): String =
        "暂不能发布到社区:轨迹有 ${segments - 1} 处定位跳变,只发连续的一段," +
            "而最长的一段 ${Fmt.rideKm(longestM)},不足 1 公里。"
}
