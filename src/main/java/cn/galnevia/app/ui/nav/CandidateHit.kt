/*
 * Decides which candidate polyline a tap selects. distance takes the minimum over the segments of
 * a line, and each segment's distance comes from projecting the point and clamping it to the
 * segment. pick starts from the selected line's distance and lets another line win only by a
 * margin. It returns null when the tap is beyond the tolerance or the selected line wins.
 */
package cn.galnevia.app.ui.nav

import kotlin.math.hypot

/**
 * 候选选择的几何（纯函数）：点到哪条候选线就切成"当前用这条"。
 *
 * 给点击（原始同坐标系点）→ 离各候选折线的距离；≤阈值取最近者（当前线胜出 → 不切）。
 * 纯几何、无 Android 依赖。
 */
object CandidateHit {

    class Pt(val x: Float, val y: Float)

    /** 点到折线（多段）的最短距离。 */
    fun distance(p: Pt, line: List<Pt>): Float {
        /**
         * An empty line is infinitely far away, so it can never pass the slop check.
         */
        if (line.isEmpty()) return Float.MAX_VALUE
        if (line.size == 1) return hypot(p.x - line[0].x, p.y - line[0].y)
        var best = Float.MAX_VALUE
        for (i in 0 until line.size - 1) {
            val d = distanceToSegment(p, line[i], line[i + 1])
            if (d < best) best = d
        }
        return best
    }

    private fun distanceToSegment(p: Pt, a: Pt, b: Pt): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        if (len2 == 0f) return hypot(p.x - a.x, p.y - a.y)
        // t is the projection along a to b. For example, with a=(0,0), b=(10,0) and p=(15,3), t is
        // 1.5, which clamps to 1. The nearest point is then (10,0), at a distance of about 5.83.
        var t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2
        t = t.coerceIn(0f, 1f)
        val cx = a.x + t * dx
        val cy = a.y + t * dy
        return hypot(p.x - cx, p.y - cy)
    }

    /**
     * 最近候选命中；返回要切成的 candId（若点中的正是当前线 → null；若都不近 → null）。
     * [slopPx] 为命中容差。
     */
    fun pick(click: Pt, lines: Map<Int, List<Pt>>, selectedId: Int, slopPx: Float): Int? {
        var bestId: Int? = null
        var bestD = Float.MAX_VALUE
        lines[selectedId]?.let { bestD = distance(click, it); bestId = selectedId }   // 当前线有微优，避免误切
        for ((id, line) in lines) {
            if (id == selectedId) continue
            val d = distance(click, line)
            // A line must be more than 0.5 closer to take over. If the selected line is at 4.0 and
            // another is at 3.7, the selected line stays and pick returns null.
            if (d + 0.5f < bestD) { bestD = d; bestId = id }
        }
        if (bestD > slopPx) return null
        return if (bestId == selectedId) null else bestId
    }
}
