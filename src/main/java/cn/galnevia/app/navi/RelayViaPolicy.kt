/*
 * Pure decision rules for relay navigation, with no stored state. They decide whether the
 * via-passed and distance signals fire, using car-position reports only while those reports are
 * fresh. They also compute inflated distance thresholds and remaining-distance jumps. Finally,
 * they remap chain indices after a rider change or a relay rebind. Callers pass the current state
 * into each function, and each function returns a result from those inputs alone.
 */
package cn.galnevia.app.navi

object RelayViaPolicy {

    /** 剩余里程跳变的下限(米) */
    const val JUMP_MIN_M = 200.0

    /** 跳变窗口(毫秒) */
    const val JUMP_WINDOW_MS = 30_000L

    /** 车位回报不超过此新度(秒)才采用 */
    const val CAR_FRESH_S = 60.0

    /**
     * 车位回报:车距 ≤ 2×近阈值 → true,否则 false;
     * 无回报 / 过期 → null。
     */
    fun carNearSwitch(carDistM: Double?, carAgeS: Double?, nearM: Double): Boolean? {
        // A missing distance or age, or a report older than 60 s, returns null so callers can tell
        // "unknown" apart from "not near". A report aged exactly 60 s still counts.
        if (carDistM == null || carAgeS == null || carAgeS > CAR_FRESH_S) return null
        // With nearM 50, any car within 100 m counts as near.
        return carDistM <= 2 * nearM
    }

    /** via_*_passed 信号边沿。via_midasso_passed 条件加 carNearSwitch。 */
    fun viaSignalFires(
        firstIndex: Int?,
        trusted: Boolean,
        passedIndex: Int
    ): Boolean =
        trusted && firstIndex != null && firstIndex <= passedIndex

    /** 同上,另要求车位回报确认车近切换点 */
    fun viaSignalFires(
        firstIndex: Int?,
        trusted: Boolean,
        passedIndex: Int,
        carDistM: Double?,
        carAgeS: Double?,
        nearM: Double
    ): Boolean =
        viaSignalFires(firstIndex, trusted, passedIndex) && carNearSwitch(carDistM, carAgeS, nearM) == true

    /** 车在链上的弧长位置 ≤ 2×近阈值 → 车在切换点之前;链不足两点 → null */
    fun carBeforeSwitch(car: RelayPt, chain: List<RelayPt>, nearM: Double): Boolean? {
        if (chain.size < 2) return null
        // Compares the car's arc length s along the chain with twice nearM. For example, s 80 with
        // nearM 50 gives true.
        return RelayGeo.arcPosition(car, chain).s <= 2 * nearM
    }

    /**
     * distance_from_current_location 信号边沿:走过 atDistM×1.1 后触发;
     * 仅当未被 yaw-drop 丢弃、车位回报明确车不近(carNearSwitch=false)
     * 且车明确在切换点之前(carBeforeP=true)时拦下。
     */
    fun distanceSignalFires(
        traveledM: Double,
        atDistM: Int,
        carDistM: Double?,
        carAgeS: Double?,
        nearM: Double,
        carBeforeP: Boolean?,
        droppedByYaw: Boolean
    ): Boolean =
        atDistM > 0 && !(traveledM < atDistM * 1.1) &&
            (droppedByYaw ||
                carNearSwitch(carDistM, carAgeS, nearM) != false ||
                carBeforeP != true)

    /** 正的 atDist 各加上跳变量 jumpM(jumpM > 0 时) */
    fun inflatedAtDist(atDist: List<Int>, jumpM: Int): List<Int> =
        atDist.map { if (it > 0 && jumpM > 0) it + jumpM else it }

    /** 剩余里程跳变:before > 0 且增量 ≥ JUMP_MIN_M 时返回增量,否则 null */
    fun remainJump(before: Double, now: Double): Int? =
        if (before > 0.0 && now - before >= JUMP_MIN_M) (now - before).toInt() else null

    /** 改乘后各待定索引一律清空 */
    fun indicesAfterRiderChange(pending: List<Int?>): List<Int?> =
        pending.map { null }

    /** 原始 chain 下标与当前下标的配对 */
    data class IndexPair(val orig: Int?, val live: Int?)

    /** 改乘后保留原始下标,当前下标清空 */
    fun afterRiderChange(pairs: List<IndexPair>): List<IndexPair> =
        pairs.map { IndexPair(it.orig, null) }

    /**
     * chain 下标穿过切车重绑:q-p 落在 chainPos 内且对应值 ≥ 1 时取该值 - 1,
     * 否则 null。
     */
    fun indexAfterRelay(q: Int?, p: Int?, chainPos: List<Int?>): Int? {
        if (q == null || p == null) return null
        // Offset of q past p. Offsets below 1 and offsets at or past the end of chainPos give
        // null.
        val chainIdx = q - p
        if (chainIdx < 1 || chainIdx >= chainPos.size) return null
        val d0 = chainPos[chainIdx] ?: return null
        // Example: q 5 and p 2 give chainIdx 3. If chainPos[3] is 4 the result is 3, while a
        // stored 0 gives null.
        return if (d0 >= 1) d0 - 1 else null
    }

    /**
     * Keeps every pair's orig and recomputes its live index from orig through indexAfterRelay.
     */
    fun afterRelay(
        pairs: List<IndexPair>,
        pOrig: Int?,
        chainPos: List<Int?>
    ): List<IndexPair> =
        pairs.map { IndexPair(it.orig, indexAfterRelay(it.orig, pOrig, chainPos)) }
}
