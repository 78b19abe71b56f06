package cn.galnevia.app.navi

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 接力共用几何(纯函数, 无 Android 依赖, 可单测).
 *
 * 坐标系: 以原点纬度余弦缩放的局部平面近似.
 */
object RelayGeo {

    /** 相对原点的米坐标(x 东向, y 北向). */
    fun metersXY(p: RelayPt, origin: RelayPt): Pair<Double, Double> {
        val k = cos(origin.lat * PI / 180.0)
        return (p.lon - origin.lon) * 111320.0 * k to (p.lat - origin.lat) * 110540.0
    }

    /** 两点间距离(米). */
    fun distance(a: RelayPt, b: RelayPt): Double {
        // The plane is scaled at a's latitude, so distance(a, b) and distance(b, a) can differ
        // slightly.
        val (x, y) = metersXY(b, a)
        return sqrt(x * x + y * y)
    }

    /**
     * p 到线段 a-b 的最短距离(米)与投影参数 t. 距离按夹到 0..1 的 t 计算, 返回的 t 不夹紧;
     * a、b 重合时返回到 a 的距离与 t = 0.
     */
    fun project(p: RelayPt, a: RelayPt, b: RelayPt): Pair<Double, Double> {
        val (bx, by) = metersXY(b, a)
        val (px, py) = metersXY(p, a)
        val len2 = bx * bx + by * by
        if (len2 <= 0.0) return distance(p, a) to 0.0
        // t is returned unclamped so arcPositions can extend the end edges.
        val t = (px * bx + py * by) / len2
        val tc = min(1.0, max(0.0, t))
        val dx = px - tc * bx
        val dy = py - tc * by
        return sqrt(dx * dx + dy * dy) to t
    }

    /**
     * 折线上的定位: s 为投影点沿折线的弧长(米), seg 为边序号(chain[seg]->chain[seg+1]),
     * off 为点到该边的距离(米).
     */
    class Arc(val s: Double, val seg: Int, val off: Double)

    /** 点到折线每条边的定位结果; 不足两点时为空. */
    fun arcPositions(p: RelayPt, chain: List<RelayPt>): List<Arc> {
        if (chain.size < 2) return emptyList()
        val out = ArrayList<Arc>(chain.size - 1)
        var cum = 0.0
        for (i in 0 until chain.size - 1) {
            val a = chain[i]; val b = chain[i + 1]
            val sLen = distance(a, b)
            val (off, t) = project(p, a, b)
            // 首边允许向起点之前外延、末边允许向终点之后外延, 其余边的 t 夹在 0..1.
            var ts = t
            // On the first edge s can be negative, and on the last edge it can exceed the total
            // length. A single-edge chain is unclamped at both ends.
            if (i > 0) ts = max(0.0, ts)
            if (i < chain.size - 2) ts = min(1.0, ts)
            out.add(Arc(cum + ts * sLen, i, off))
            cum += sLen
        }
        return out
    }

    /**
     * 点到折线的弧长定位: 取 off 最小的边(并列取靠前者).
     */
    fun arcPosition(p: RelayPt, chain: List<RelayPt>): Arc =
        (arcPositions(p, chain).minByOrNull { it.off }
            // 单点/空折线: off = 距(退化首点), s = 0
            ?: Arc(0.0, 0, chain.firstOrNull()?.let { distance(p, it) } ?: 0.0))

    // 弧长候选窗口(米): off 不超过最小 off + tieM 的边都算候选.
    const val TIE_M = 300.0

    /**
     * 在候选边中取 s ≥ carS 且最靠前的一个, 使定位不往回跳; 没有这样的候选时取 off 最小的边.
     */
    fun arcPositionAhead(p: RelayPt, chain: List<RelayPt>, carS: Double, tieM: Double = TIE_M): Arc {
        val cands = arcPositions(p, chain)
        if (cands.isEmpty()) return arcPosition(p, chain)
        val minOff = cands.minOf { it.off }
        // For example, minOff 20 with tieM 300 admits edges with off ≤ 320. The exact-equality
        // fallback matches because minOff is taken from these same values.
        return cands.filter { it.off <= minOff + tieM && it.s >= carS }.minByOrNull { it.s }
            ?: cands.first { it.off == minOff }
    }

    /**
     * 各点沿折线的累计弧长(米), 首点为 0.
     */
    fun cumulative(chain: List<RelayPt>): List<Double> {
        // An empty chain still yields [0.0]. The values use the same distance as arcPositions, so
        // they line up with Arc.s.
        val out = ArrayList<Double>(chain.size)
        out.add(0.0)
        for (i in 1 until chain.size) out.add(out[i - 1] + distance(chain[i - 1], chain[i]))
        return out
    }
}
