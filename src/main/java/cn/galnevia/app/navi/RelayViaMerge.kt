/*
 * Merges rider waypoints into a relay chain and trims the result to a waypoint budget. Riders
 * already passed, or whose arc position falls before the car's, are dropped. The rest are sorted
 * by arc position and slotted into the chain segment whose cumulative arc length bounds them.
 * While there are more waypoints than maxVia, the loop removes the unprotected interior chain
 * point that deviates least from its current neighbours; when no such point remains, it removes
 * riders from the tail. Result maps each entry back to chain or rider indices and lists what was
 * dropped and why.
 */
package cn.galnevia.app.navi

/**
 * 接力途经点合并。
 *
 * 骑手的位置要穿插进接力线里当途经点。
 * 途经点有上限（maxVia），超了必须裁：每次裁掉离左右相邻点连线最近的那个链点。
 *
 * 离保护点 protectM 以内的链点不可裁。
 * 偏离距离量的是：裁一个点后，它左右相邻点用直线连起来，看这个点离那条线多远。
 *
 * 纯数学，纯函数，无副作用。
 */
object RelayViaMerge {
    const val MAX_VIA = 18
    /** 保护半径：离保护点这么近的链点不能裁 */
    const val PROTECT_M = 50.0
    const val WHY_BEHIND = "在车后方"
    const val WHY_BUDGET = "途经点超过 18 个"
    const val WHY_PASSED = "已到过"

    /**
     * Each order entry refers back by index, i into chain or j into riders, so lookups need the
     * same lists that were passed to merge.
     */
    sealed class Source {
        data class Chain(val i: Int) : Source()
        data class Rider(val j: Int) : Source()
    }

    data class Result(
        /** chain[0] 在前，中间是途经点（链点 + 骑手），最后一个是 chain[n-1] */
        val order: List<Source>,
        /** 每个链点在 order 里的下标。null = 被裁。0 和 n-1 永远有值 */
        val chainPos: List<Int?>,
        /** 被裁掉的链点序号 */
        val droppedChain: List<Int>,
        /** 没放上的骑手点 + 原因 */
        val droppedRiders: List<Dropped>,
    ) {
        /** 途经点数量（不含起终点） */
        val viaCount: Int get() = maxOf(0, order.size - 2)

        /** order 里骑手点的坐标，按 order 顺序 */
        fun riderPts(riders: List<RiderVia>): List<RelayPt> =
            order.filterIsInstance<Source.Rider>().map { RelayPt(riders[it.j].lat, riders[it.j].lon) }
    }

    data class Dropped(val index: Int, val why: String)

    /**
     * @param chain 接力线
     * @param riders 骑手途经点
     * @param car 车现在的位置。用来放掉在车后方的骑手点
     * @param protect 保护点：离它们 protectM 以内的链点不可裁
     */
    fun merge(
        chain: List<RelayPt>,
        riders: List<RiderVia>,
        car: RelayPt?,
        protect: List<RelayPt>,
        maxVia: Int = MAX_VIA,
        protectM: Double = PROTECT_M,
    ): Result {
        val n = chain.size
        /**
         * With fewer than two chain points, no segments exist: chain points pass through unchanged
         * and every rider is dropped.
         */
        if (n < 2) return Result((0 until n).map { Source.Chain(it) }, (0 until n).toList(), emptyList(),
            riders.indices.map { Dropped(it, "接力串不完整") })

        /**
         * A null car puts carS at 0.0, the start of the chain.
         */
        val carS = car?.let { RelayGeo.arcPosition(it, chain).s } ?: 0.0  // 车在接力线上的弧长位置
        val dropped = ArrayList<Dropped>()
        val kept = ArrayList<Pair<Int, Double>>()  // (骑手序号, 接力线上的 s)
        // 已到过的放掉；在车后方的放掉；其余记下车前方的弧长位置
        for ((j, r) in riders.withIndex()) {
            if (r.passed) {
                dropped.add(Dropped(j, WHY_PASSED))
            } else {
                val s = RelayGeo.arcPositionAhead(RelayPt(r.lat, r.lon), chain, carS).s
                // A rider whose s equals carS is kept, because only strictly smaller positions
                // count as behind.
                if (s < carS) dropped.add(Dropped(j, WHY_BEHIND)) else kept.add(j to s)
            }
        }
        /**
         * Ties on arc position fall back to rider index, so equal positions keep input order.
         */
        kept.sortWith(compareBy({ it.second }, { it.first }))

        // 按顺序拼：chain[0], [该段的骑手], chain[1], ..., chain[n-1]
        // 每段 i→i+1 放 s 小于 cs[i+1] 的骑手点；最后一段收下剩余全部
        val cs = RelayGeo.cumulative(chain)
        val order = ArrayList<Source>()
        var idx = 0
        for (i in 0 until n - 1) {
            order.add(Source.Chain(i))
            // For cs = [0, 100, 250], segment 0 takes riders with s < 100 and the last segment
            // takes everything else, including s beyond 250.
            val hi = if (i == n - 2) Double.POSITIVE_INFINITY else cs[i + 1]
            while (idx < kept.size && kept[idx].second < hi) { order.add(Source.Rider(kept[idx].first)); idx++ }
        }
        order.add(Source.Chain(n - 1))

        // 裁到 maxVia。每次看所有可裁的接力链点。
        // 离保护点 protectM 以内的不可裁。
        // 看这个点离左右相邻两点连线有多近——离得越近裁了越不伤。
        //
        // 裁完可裁的还超上限？那就只能动骑手点了——尾巴上的最早裁掉。
        val droppedChain = ArrayList<Int>()
        /**
         * order.size - 2 is the waypoint count; each pass removes one entry or breaks, so the loop
         * ends.
         */
        while (order.size - 2 > maxVia) {
            val last = order.size - 1
            var best = -1; var bestDev = Double.MAX_VALUE
            // Only interior indices are scanned, so chain[0] and chain[n-1] are never removed.
            for (k in 1 until last) {
                val s = order[k] as? Source.Chain ?: continue
                // 保护点按距离比较，不比实例
                val protected = protect.any { RelayGeo.distance(it, chain[s.i]) <= protectM }
                if (protected) continue
                val p = chain[s.i]
                // Neighbours are the current order entries, which may be riders or points left
                // after earlier removals.
                val a = mergePt(chain, riders, order[k - 1]); val b = mergePt(chain, riders, order[k + 1])
                val (d, _) = RelayGeo.project(p, a, b)
                // A strict comparison means the earliest candidate in order wins ties.
                if (best < 0 || d < bestDev) { bestDev = d; best = k }
            }
            if (best >= 0) {
                droppedChain.add((order.removeAt(best) as Source.Chain).i)
                continue
            }
            // 可裁的都裁完了还超？动骑手点裁。最尾巴的（order 下标最大）先裁
            val rider = (order.indexOfLast { it is Source.Rider })
            if (rider >= 0) {
                dropped.add(Dropped((order.removeAt(rider) as Source.Rider).j, WHY_BUDGET))
                continue
            }
            // 没有可裁的了，不再循环
            break
        }

        val chainPos = arrayOfNulls<Int>(n)
        /**
         * Removed chain points keep null here.
         */
        order.forEachIndexed { k, s -> if (s is Source.Chain) chainPos[s.i] = k }
        /**
         * dropped holds passed and behind riders in input order, followed by budget drops in
         * removal order.
         */
        return Result(order, chainPos.toList(), droppedChain.sorted(), dropped)
    }

    private fun mergePt(chain: List<RelayPt>, riders: List<RiderVia>, s: Source): RelayPt = when (s) {
        is Source.Chain -> chain[s.i]
        is Source.Rider -> RelayPt(riders[s.j].lat, riders[s.j].lon)
    }

    /**
     * 找第一个没到过、且离切换点比车更近的骑手点；没有则返回 null。
     */
    fun riderBetween(car: RelayPt, switchPt: RelayPt, riders: List<RiderVia>): RiderVia? {
        // The car-to-switch distance is the threshold. The first qualifying rider in list order is
        // returned, not the nearest.
        val snapSwitch = RelayGeo.distance(car, switchPt)
        return riders.firstOrNull {
            !it.passed && RelayGeo.distance(RelayPt(it.lat, it.lon), switchPt) < snapSwitch
        }
    }
}
