package cn.galnevia.app.data

/**
 * 录制阶段的「草稿」：开始时点、点集、结束时点（未结束为 null）以及所属的 tripId。
 */
data class PendingSession(
    val startMs: Long,
    val points: List<TrackPoint>,
    val stoppedAtMs: Long? = null,
    /** 草稿所属旅程的 id。 */
    val tripId: String? = null,
) { val stopped get() = stoppedAtMs != null }
