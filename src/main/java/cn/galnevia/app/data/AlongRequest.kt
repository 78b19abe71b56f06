package cn.galnevia.app.data

import kotlin.math.ceil
import kotlinx.serialization.Serializable

/**
 * 沿途补给点专用载荷 —— 只送规划线（每腿 [Leg] = polyline + 距离 + 时长）与「充电」开关。
 *
 * 序列化形态：`{"legs":[{"polyline":"x,y;…","distM":int,"durS":int}],"charge":bool?,"fuel":bool?}`。
 * 一条腿两点即可（直线）。
 *
 * [build] 把腿数 / 总点数先抽稀到上限内再上送：腿超 [MAX_LEGS] 先合并相邻腿，点超 [MAX_POINTS]
 * 再按段等比抽点（首尾守住）；没有能遍历的腿时 [build] 返 null。
 */
object AlongRequest {

    /** 所有腿合计的默认点数上限。 */
    const val MAX_POINTS = 2500

    /** 默认腿数上限。 */
    const val MAX_LEGS = 30

    @Serializable
    data class Leg(val polyline: String, val distM: Int, val durS: Int)

    @Serializable
    data class Body(val legs: List<Leg>, val charge: Boolean? = null, val fuel: Boolean? = null)

    /** 一腿原始规划数据（polyline + 距离 + 时长），polyline 可为空。 */
    data class Raw(val polyline: String?, val distM: Int, val durS: Int)

    /** 抽稀合并中途片：一段连续的点 + 它累计的距离 / 时长。 */
    private class Piece(val pts: List<String>, val distM: Int, val durS: Int)

    /**
     * [raws] → 待序列化的 [Leg] 列表，腿数收口在 [maxLegs] 内，总点数按比例抽稀到约 [maxPoints]。
     * **null = 没有能遍历的腿**（空规划，或任一腿合法点不足 2 个）。规则 = 去空段 / 非法坐标
     * + 相邻腿合并 + 总点等比抽稀。
     */
    fun build(raws: List<Raw>, maxLegs: Int = MAX_LEGS, maxPoints: Int = MAX_POINTS): List<Leg>? {
        if (raws.isEmpty()) return null
        val pieces = raws.map { raw ->
            val pts = (raw.polyline ?: "").points()
            // Non-local return from build: map is inline, so one leg with fewer than two valid
            // points makes the whole result null.
            if (pts.size < 2) return null       // 一腿不可遍历 → 整体返 null
            Piece(pts, raw.distM, raw.durS)
        }
        // 1) 腿超上限 → 连续相邻合并 k 腿（k 向上取整），折线点 / 距离 / 时长顺序拼接、不丢点。
        val merged = if (pieces.size > maxLegs) {
            // Rounding up keeps the group count within maxLegs, e.g. 65 legs with maxLegs 30 gives
            // k=3 and 22 merged legs.
            val k = ceil(pieces.size.toDouble() / maxLegs).toInt()
            pieces.chunked(k).map { g -> Piece(g.flatMap { it.pts }, g.sumOf { it.distM }, g.sumOf { it.durS }) }
        } else pieces
        // 2) 总点超上限 → 每段固定首尾 2 点，余下点额按该段内部点在全部内部点中的占比分摊。
        val n = merged.sumOf { it.pts.size }
        val out = if (n > maxPoints) {
            // Long keeps inner * budget from overflowing Int before the division.
            val budget = (maxPoints - 2 * merged.size).toLong()
            val sumInner = (n - 2 * merged.size).toLong()
            merged.map { p ->
                val inner = p.pts.size - 2
                // Integer division floors, so quotas never sum past maxPoints. E.g. n=5000 over 10
                // pieces with maxPoints 2500 gives budget 2480 and sumInner 4980, so a 500-point
                // piece gets 498*2480/4980=248, plus 2 ends = 250.
                val quota = (inner * budget / maxOf(1L, sumInner)).toInt() + 2
                Piece(sample(p.pts, quota), p.distM, p.durS)
            }
        } else merged
        /**
         * Joined with ";" so the text splits back the same way points() reads it.
         */
        return out.map { Leg(it.pts.joinToString(";"), it.distM, it.durS) }
    }

    /** 折线 → 合法点列表（按 `;` 切段，只留恰为两个数值的 `x,y` 段，保序）。 */
    private fun String.points(): List<String> = split(';').filter { piece ->
        val c = piece.split(',')
        c.size == 2 && c[0].toDoubleOrNull() != null && c[1].toDoubleOrNull() != null
    }

    /** 等比留首尾抽点：[quota]≥2 且 pts 多于 quota 才生效（整数下标 k·(n-1)/(quota-1)，首=0 末=n-1
     *  恒在）；否则原样。 */
    private fun sample(pts: List<String>, quota: Int): List<String> =
        if (quota < 2 || pts.size <= quota) pts
        else List(quota) { k -> pts[(k.toLong() * (pts.size - 1) / (quota - 1)).toInt()] }

    /** 序列化主体。[charge] 为 true 时送 charge=true、fuel=false；否则两开关都取默认 null。 */
    fun body(legs: List<Leg>, charge: Boolean = false): Body =
        if (charge) Body(legs, true, false) else Body(legs)
}
