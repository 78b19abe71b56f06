/*
 * Keeps an ordered list of rider waypoints with their passed and in-SDK flags, and rejects any new
 * point within MATCH_M of an existing one. Callers add points, mark them passed as the car moves
 * (by distance or by index), and mark them in the SDK when SDK node positions arrive. Flag changes
 * replace the element by copy at the same index, so indices hold until a removal. Any remove,
 * reconcileAfterDelete or clear shifts or drops later points, which makes indices returned earlier
 * by add stale.
 */
package cn.galnevia.app.navi

/**
 * 车手途经点簿：按添加顺序保存途经点，并记录每个点是否已通过（[RiderVia.passed]）、是否已进入 SDK（[RiderVia.inSdk]）。
 *
 * 点状态通过 `copy` 原地替换，不改变顺序；只有 [remove]/[reconcileAfterDelete]/[clear] 会删点。
 */
class RiderViaBook {

    private val list = ArrayList<RiderVia>()

    /** 全部途经点（含已通过的）。 */
    val vias: List<RiderVia>
        get() = list

    /** 尚未通过的途经点。 */
    val unpassed: List<RiderVia>
        get() = list.filter { !it.passed }

    /** 追加一个 via 并返回其索引；与已有点相距 ≤[MATCH_M] 视为重复，不加并返回 null。 */
    fun add(v: RiderVia): Int? {
        // The duplicate check covers every stored point, passed ones included, so a point within
        // 30 m of an already passed via is still rejected.
        if (list.any { RelayGeo.distance(RelayPt(it.lat, it.lon), RelayPt(v.lat, v.lon)) <= MATCH_M }) return null
        list += v
        return list.size - 1
    }

    /** 删除距 [near] 最近且 ≤[MATCH_M] 的点，返回 (索引, 该点)；没有匹配返回 null。 */
    fun remove(near: RelayPt): Pair<Int, RiderVia>? {
        var best = -1; var bestD = Double.MAX_VALUE
        list.forEachIndexed { i, it ->
            val d = RelayGeo.distance(RelayPt(it.lat, it.lon), near)
            // Only a strictly smaller distance replaces the current best, so when two points tie
            // the earlier index wins.
            if (d <= MATCH_M && (best < 0 || d < bestD)) {
                best = i; bestD = d
            }
        }
        if (best < 0) return null
        return best to list.removeAt(best)
    }

    /**
     * 车进入未通过点 [within]m 内即置 passed=true。
     * 返回本次新置为已通过的点；已通过的点不重复返回。
     */
    fun markPassed(car: RelayPt, within: Double = PASSED_M): List<RiderVia> {
        val hits = mutableListOf<RiderVia>()
        for (i in list.indices) {
            val v = list[i]
            if (!v.passed && RelayGeo.distance(RelayPt(v.lat, v.lon), car) <= within) {
                // The copy stored in the list is what goes into hits, so returned items already
                // carry passed = true.
                list[i] = v.copy(passed = true)
                hits += list[i]
            }
        }
        return hits
    }

    /** 按索引置已通过；越界时忽略。 */
    fun markPassed(index: Int) {
        if (index in list.indices) list[index] = list[index].copy(passed = true)
    }

    /**
     * [near] 中有点与某个尚未标记的 via 相距 ≤[MATCH_M] 时，将其置 inSdk=true。
     * 只会置 true，返回本次新标记的数量。
     */
    fun markInSdk(near: List<RelayPt>): Int {
        var n = 0
        for (i in list.indices) {
            val v = list[i]
            if (!v.inSdk && near.any { RelayGeo.distance(it, RelayPt(v.lat, v.lon)) <= MATCH_M }) {
                list[i] = v.copy(inSdk = true); n++
            }
        }
        return n
    }

    /**
     * SDK 中删除途经点后同步本地记录，返回被删除的点。
     * 1. 候选 = 未通过且已进入 SDK 的点；
     * 2. 有 [sdkNodes] 时：候选中附近(≤[MATCH_M])没有 SDK 点的即为被删点，恰好 1 个则删除它；
     *    部分候选仍能匹配但不止 1 个缺失时返回空；
     * 3. 否则候选恰好 1 个时删除它，其余情况返回空。
     */
    fun reconcileAfterDelete(sdkNodes: List<RelayPt>?): List<RiderVia> {
        // cand holds positions, not points; each call removes at most one element, so these
        // positions are still valid at the removeAt below.
        val cand = list.indices.filter { !list[it].passed && list[it].inSdk }
        if (!sdkNodes.isNullOrEmpty()) {
            val removed = cand.filter { idx ->
                sdkNodes.none { RelayGeo.distance(it, RelayPt(list[idx].lat, list[idx].lon)) <= MATCH_M }
            }
            if (removed.size == 1) return listOf(list.removeAt(removed[0]))
            // With 3 candidates and 1 unmatched, the point was removed above; with 0 or 2
            // unmatched this returns empty. Only when every candidate is unmatched does control
            // fall through, and then a single candidate is deleted.
            if (removed.size < cand.size) return emptyList()
        }
        if (cand.size != 1) return emptyList()
        return listOf(list.removeAt(cand[0]))
    }

    fun clear() {
        list.clear()
    }

    companion object {
        /** [markPassed] 的默认距离阈值(m)：车距点不超过此值即视为已通过。 */
        const val PASSED_M: Double = 300.0

        /** 判定为同一点的距离阈值(m)。 */
        const val MATCH_M: Double = 30.0

        const val PASS_EVENT_M: Double = 300.0
    }
}
