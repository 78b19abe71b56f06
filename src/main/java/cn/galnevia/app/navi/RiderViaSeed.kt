/*
 * Finds where a rider point belongs in a via list. Passed vias form a fixed prefix, and the
 * unpassed vias are placed along a path that runs from the car through them to the end.
 */
package cn.galnevia.app.navi

/**
 * 续算时车手途经点插入位置的判定，纯函数、无副作用。
 */
object RiderViaSeed {

    /**
     * 返回骑手位置的插入下标：已通过点数 + 未通过点中沿路线（[car] → 未通过点 → [end]）不在骑手之后的点数。
     * [via] 与 [passed] 须等长；路线不足两点时返回 `via.size`。
     */
    fun insertIndex(
        via: List<RelayPt>,
        passed: List<Boolean>,
        end: RelayPt,
        car: RelayPt?,
        rider: RelayPt,
    ): Int {
        require(via.size == passed.size)
        // 已通过点数
        val anchor = passed.count { it }
        // 未通过点，保持原顺序
        val kept = via.indices.filter { !passed[it] }.map { via[it] }
        val path = buildList {
            if (car != null) add(car)
            addAll(kept); add(end)
        }
        // The path always holds end, so this only triggers when car is null and every via is
        // passed.
        if (path.size < 2) return via.size
        // 骑手沿路线的弧长位置
        val arcS = RelayGeo.arcPositionAhead(rider, path, if (car == null) Double.NEGATIVE_INFINITY else 0.0).s
        // A via at the same arc position as the rider counts as before it.
        return anchor + kept.count { RelayGeo.arcPosition(it, path).s <= arcS }
    }
}
