/*
 * Gates GPS track points for one recording session, keeping the last accepted anchor and a run of
 * suspected jump points across calls. reset must be called at each session start. offer then asks
 * TrackSampling.judge about each point against the anchor. Passing points are taken and move the
 * anchor, and most failures are dropped at once. Jump failures go into a run that is either
 * discarded or, once three coherent jumps arrive, accepted as a re-anchored batch.
 */
package cn.galnevia.app.data

import java.util.ArrayList

/**
 * 轨迹点准入门的**会话态**:上次锚点 + 跳变探针。
 *
 * [TrackSampling] 逐点判单点伪点;跳变要看**相邻两点之间的速度**,必须跨 offer 持有状态——这就是本类。
 */
class TrackSampler(
    /** 录制步长(米)——锚点推进与两点最小间隔都用它。 */
    private val minStepM: Double,
) {
    /** 准入结果。[Take.points] 按时间序递增。 */
    sealed interface Outcome {
        /**
         * 收下这一批点。多数时候只有 1 个点;只有“持续跳变再锚定”成功时,这批是确认通过的小簇。
         * [reanchor] 为 true 时,这批的首点已标为新锚点。
         */
        data class Take(val points: List<TrackPoint>, val reanchor: Boolean) : Outcome

        /** 暂扣/丢弃。[held] = 此刻簇内已攒的连续跳变点数(0 = 非跳变的丢弃)。 */
        data class Drop(val gate: SampleGate, val why: String, val held: Int) : Outcome
    }

    private var anchor: TrackPoint? = null
    /**
     * Consecutive jump points that are not yet confirmed; at most REANCHOR_RUN long, because the
     * run is emptied as soon as it reaches that size.
     */
    private val pending = ArrayList<TrackPoint>(REANCHOR_RUN)

    /** 会话内再锚定次数。 */
    var reanchorCount = 0
        private set

    private var startedAtMs: Long = 0L

    /** 每段会话(新开/续录)初始化一次。[anchor] 为已有轨迹的末点时,后续点按它判步长与跳变。 */
    fun reset(startedAtMs: Long, anchor: TrackPoint? = null) {
        this.startedAtMs = startedAtMs
        this.anchor = anchor
        // Clearing the run here stops jump points from an earlier session from counting toward a
        // re-anchor in this one.
        pending.clear()
        reanchorCount = 0
    }

    /**
     * 喂入一点。
     * @param nowMs 此刻(供新鲜度门裁判)。
     */
    fun offer(p: TrackPoint, radiusM: Double, nowMs: Long): Outcome {
        val v = TrackSampling.judge(
            p.lat, p.lon, radiusM, p.t, nowMs, startedAtMs, anchor, minStepM,
        )
        // 未通过:跳变交给簇判定,其余直接丢弃(不动跳变簇)。
        if (v.gate != SampleGate.OK) {
            // Non-jump failures return held 0 and leave the pending run intact, so a stale or
            // inaccurate point between two jumps does not break the run.
            return if (v.gate == SampleGate.JUMP) jump(p, v) else {
                Outcome.Drop(v.gate, v.why!!, 0)
            }
        }
        // 单点通过:清空跳变簇,推进锚点。
        pending.clear()
        // An accepted point discards any pending jumps, so only an unbroken series of jump points
        // can confirm a re-anchor.
        anchor = p
        return Outcome.Take(listOf(p), reanchor = false)
    }

    private fun jump(p: TrackPoint, v: SampleVerdict): Outcome {
        // 连续性:与簇尾不连贯则清空簇,从本点重新攒。
        val prev = pending.lastOrNull()
        // Each jump was judged too fast relative to the old anchor; here the jumps are checked
        // against each other. For example, 500 m in 10 s is 180 km/h and counts as coherent, while
        // a point 40 s after the run tail starts a new run.
        if (prev != null && !coherent(prev, p)) pending.clear()
        pending += p
        if (pending.size < REANCHOR_RUN) {
            return Outcome.Drop(v.gate, v.why!!, pending.size)
        }
        // 连续 N 个点彼此速度可信——跳变是真的:以簇首再锚定,其余点仍按步长 [minStepM] 抽稀。
        val run = ArrayList(pending)
        pending.clear()
        // The first run point is marked gap and becomes the anchor, so it is taken without a step
        // check and later points are measured from it.
        val a = run.first().copy(gap = true)
        anchor = a
        val kept = ArrayList<TrackPoint>(run.size).apply { add(a) }
        // Remaining points are thinned against the moving anchor: with minStepM 10, points 4 m and
        // 15 m beyond the head keep only the 15 m one.
        for (q in run.drop(1)) {
            if (TrackMath.haversine(anchor!!, q) < minStepM) continue
            anchor = q
            kept += q
        }
        reanchorCount++
        return Outcome.Take(kept, reanchor = true)
    }

    /**
     * 两个跳变点是否彼此连贯:时间递增且相隔不超过 [CLUSTER_WINDOW_MS],
     * 推算速度不超过 [TrackSampling.MAX_JUMP_KMH]。
     */
    private fun coherent(a: TrackPoint, b: TrackPoint): Boolean {
        val dt = b.t - a.t
        // dt must be at least 1 ms, which also keeps the speed division from dividing by zero.
        return dt in 1..CLUSTER_WINDOW_MS &&
            TrackMath.haversine(a, b) / (dt / 1000.0) * 3.6 <= TrackSampling.MAX_JUMP_KMH
    }

    companion object {
        /** 跳变簇内相邻两点的最大时间间隔(毫秒)。 */
        const val CLUSTER_WINDOW_MS = 30_000L

        /** 连续几个连贯跳变点才确认再锚定。 */
        const val REANCHOR_RUN = 3
    }
}
