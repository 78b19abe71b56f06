/*
 * Turns a stream of GPS track points into ride statistics, incrementally as points arrive. push()
 * splits points into segments at gaps, time breaks or non-increasing timestamps, and projects each
 * point to metres around the segment's first point. advance() then derives values stage by stage:
 * speed, then acceleration (fed to the brake and acceleration machines), then curvature, lean
 * angle θ and the smoothed lean λ. Each stage only fills indices whose neighbours already exist,
 * and closing a segment flushes the trailing ones. finish() must be called after the last push, or
 * the tail of the ride and any still-open event are never counted.
 */
package cn.galnevia.app.data

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.max

/**
 * 骑行统计：逐点推入轨迹，增量计算急刹 / 急加速事件与侧倾角。算法版本 v1。
 */
class RideStats(val hardG: Double = DEFAULT_HARD_G) {

    /**
     * Counts go up when an event starts, so an event that is still in progress is counted before
     * its Event reaches events.
     */
    val hardBrake: Int get() = brk.count
    val hardAccel: Int get() = acc.count
    /**
     * Largest sign·a seen at speed ≥ V_MIN, whether or not it started an event; always ≥ 0.
     */
    val maxBrakeG: Double get() = brk.maxG
    val maxAccelG: Double get() = acc.maxG
    /**
     * Updated only from λ, never from raw θ; stored as a positive magnitude for each side.
     */
    var maxLeftDeg: Double = 0.0
        private set
    var maxRightDeg: Double = 0.0
        private set

    /* 侧倾曲线：每个有效 θ 点一个样本（累计距离、θ、λ；λ 可为空）。 */
    val curve: MutableList<LeanSample> = mutableListOf()

    /** 可算出 θ 的侧倾样本数。 */
    var leanSamples: Int = 0
        private set

    /** max |a_lat| (g)，由 max |λ| 反算（横向承载 = tan λ）。 */
    val maxLateralG: Double get() = kotlin.math.tan(Math.toRadians(kotlin.math.max(maxLeftDeg, maxRightDeg)))

    /**
     * True as soon as any θ is valid, even if no λ was ever produced.
     */
    val hasLean: Boolean get() = leanSamples > 0

    // region 输入 —— 每个 TrackPoint = (lat, lon, t[ms], speed, gap)；gap = true 时该点开始新段。
    fun push(p: TrackPoint) = push(p.lat, p.lon, p.t / 1000.0, p.speed, p.gap)

    /**
     * t is in seconds. A point continues the current segment only if Δt is in (0, DT_BREAK] and
     * gap is false.
     */
    fun push(lat: Double, lon: Double, t: Double, speedMps: Double, gap: Boolean) {
        val s = seg
        // 新段条件：没有累积中的段，或尚无上一点，或被 gap 标志切开，或 Δt > DT_BREAK，或 Δt <= 0（必须严格递增）。
        val same = s != null && hasLast && !gap && !(t - lastT > DT_BREAK) && !(t - lastT <= 0.0)
        if (!same) {
            if (s != null) close()
            val ns = Segment(lat, lon)
            // The distance to the previous point is bridged across a time break or a repeated
            // timestamp, but not across a gap flag. It is measured in the new segment's
            // projection.
            if (hasLast && !gap) {
                val (px, py) = ns.project(lastLat, lastLon)
                sTotal += kotlin.math.sqrt(px * px + py * py)
            }
            seg = ns
        }
        val g = seg!!
        g.lat.add(lat); g.lon.add(lon); g.t.add(t); g.raw.add(speedMps)
        val (px, py) = g.project(lat, lon)
        g.x.add(px); g.y.add(py)
        // sTotal is cumulative over the whole ride, not reset per segment, so curve distances keep
        // increasing.
        if (g.x.size > 1) sTotal += g.d(g.x.size - 2, g.x.size - 1)
        g.s.add(sTotal)
        lastLat = lat; lastLon = lon; lastT = t; hasLast = true
        advance(closed = false)
    }

    /** 关闭当前段，并结算仍未结束的事件。 */
    fun finish() {
        // hasLast stays true, so a later push starts a new segment and still bridges the distance
        // from the last point.
        if (seg != null) {
            close()
            seg = null
        }
    }

    enum class Kind(val raw: String) {
        BRAKE("brake"),
        ACCEL("accel")
    }

    data class Event(val kind: Kind, val lat: Double, val lon: Double, val t: Double, val g: Double)
    data class LeanSample(val distanceM: Double, val theta: Double, val lambda: Double?)
    // endregion

    // region 算法 —— 私有状态
    private val brk = Machine(sign = -1.0, T = hardG)
    private val acc = Machine(sign = 1.0, T = hardG)
    private var seg: Segment? = null
    private var sTotal: Double = 0.0
    private var hasLast: Boolean = false
    private var lastLat: Double = 0.0
    private var lastLon: Double = 0.0
    private var lastT: Double = 0.0

    /** 阈值穿越状态机：sign·a ≥ T 时进入，< T/2 时退出；上次事件结束后至少间隔 COOLDOWN 才能再次进入。 */
    private class Machine(val sign: Double, val T: Double) {
        var count = 0
        var maxG = 0.0
        private var active = false
        private var peak = 0.0
        private var peakLat = 0.0
        private var peakLon = 0.0
        private var peakT = 0.0
        private var lastEnd: Double? = null

        /** @return 穿越结束时返回 Event，否则 null。 */
        fun feed(t: Double, a: Double, vmax: Double, lat: Double, lon: Double): Event? {
            // a is in g; for braking, sign·a turns deceleration into a positive value.
            if (vmax >= V_MIN) maxG = max(maxG, sign * a)
            if (active) {
                // Hysteresis with T = 0.30: entry needs sign·a ≥ 0.30, and the event ends only
                // once it drops below 0.15.
                if (sign * a < T / 2) return end(t)
                if (sign * a > sign * peak) {
                    peak = a; peakLat = lat; peakLon = lon; peakT = t
                }
            } else {
                val le = lastEnd
                // Cooldown runs from the previous event's end time, which may lie in an earlier
                // segment.
                if ((le == null || t - le >= COOLDOWN) && sign * a >= T && vmax >= V_MIN) {
                    active = true; peak = a; peakLat = lat; peakLon = lon; peakT = t; count++
                }
            }
            return null
        }

        /** 段结束时若仍处于活跃期则强行结束。 */
        fun closeSegment(tLast: Double): Event? = if (active) end(tLast) else null

        private fun end(t: Double): Event {
            active = false; lastEnd = t
            return Event(if (sign < 0) Kind.BRAKE else Kind.ACCEL, peakLat, peakLon, peakT, sign * peak)
        }
    }

    /**
     * Parallel lists indexed by point. v, kap and theta fill lazily, and nA and nl are the cursors
     * for acceleration and λ.
     */
    private class Segment(lat0: Double, lon0: Double) {
        val phi0 = Math.toRadians(lat0)
        val lam0 = Math.toRadians(lon0)
        val cos0 = kotlin.math.cos(phi0)
        val lat = ArrayList<Double>(); val lon = ArrayList<Double>()
        val t = ArrayList<Double>(); val raw = ArrayList<Double>()
        val x = ArrayList<Double>(); val y = ArrayList<Double>()
        val s = ArrayList<Double>()
        val v = ArrayList<Double?>()
        val kap = ArrayList<Double?>(); val theta = ArrayList<Double?>()
        var nA = 0; var nl = 0

        // 以段首点为原点的等距圆柱投影（米）。
        fun project(plat: Double, plon: Double): Pair<Double, Double> {
            // x points east and y points north, in metres; the longitude scale uses the cosine of
            // the first point's latitude.
            val px = cos0 * EARTH_R * (Math.toRadians(plon) - lam0)
            val py = (Math.toRadians(plat) - phi0) * EARTH_R
            return px to py
        }

        fun d(i: Int, j: Int): Double {
            val dx = x[j] - x[i]; val dy = y[j] - y[i]
            return kotlin.math.sqrt(dx * dx + dy * dy)
        }
    }

    /**
     * advance(closed = true) runs first so the trailing values can still end an event normally
     * before it is force-closed.
     */
    private fun close() {
        advance(closed = true)
        val g = seg!!
        val tLast = g.t[g.t.size - 1]
        brk.closeSegment(tLast)?.let { events.add(it) }
        acc.closeSegment(tLast)?.let { events.add(it) }
    }

    private fun advance(closed: Boolean) {
        val g = seg ?: return
        val n = g.x.size
        // v —— 原生速度优先，缺失（< 0）时用位移 / 时间的相邻差分。
        val vEnd = if (closed) n else n - 1
        while (g.v.size < vEnd) {
            val i = g.v.size
            val v: Double? = when {
                g.raw[i] >= 0.0 -> g.raw[i]
                // Interior points use path length over the two-sided time span; the ends use
                // one-sided differences, and a lone point gets null.
                i > 0 && i + 1 < n -> {
                    val d = g.d(i - 1, i) + g.d(i, i + 1)
                    d / (g.t[i + 1] - g.t[i - 1])
                }
                i + 1 < n -> g.d(i, i + 1) / (g.t[i + 1] - g.t[i])
                i > 0 -> g.d(i - 1, i) / (g.t[i] - g.t[i - 1])
                else -> null
            }
            g.v.add(v)
        }
        while (g.nA < g.v.size) {
            val j = g.nA++
            val vj = g.v[j] ?: continue
            var k = j - 1
            // k becomes the latest point at least ACC_BACK seconds before j; if that gap exceeds
            // ACC_MAX_SPAN, j is skipped.
            while (k >= 0 && g.t[k] > g.t[j] - ACC_BACK) k--
            if (k < 0) continue
            if (g.t[j] - g.t[k] > ACC_MAX_SPAN) continue
            val vk = g.v[k] ?: continue
            val dt = g.t[j] - g.t[k]
            // 纵向加速度（g），与约 1.5 s 之前的点做差分。
            val a = (vj - vk) / dt / G
            // Example: vk = 10, vj = 5 over 1.5 s gives a ≈ −0.34 g, which exceeds 0.30 for
            // braking since vmax = 10 ≥ V_MIN.
            val vmax = max(vj, vk)
            brk.feed(g.t[j], a, vmax, g.lat[j], g.lon[j])?.let { events.add(it) }
            acc.feed(g.t[j], a, vmax, g.lat[j], g.lon[j])?.let { events.add(it) }
        }
        // kappa —— 相邻两段的航向差 / 平均段长。
        val kEnd = if (closed) n else n - 1
        while (g.kap.size < kEnd) {
            val i = g.kap.size
            // Only interior points have curvature; both legs must be at least SEG_MIN long.
            val k = if (i in 1..(n - 2)) {
                val ax = g.x[i] - g.x[i - 1]; val ay = g.y[i] - g.y[i - 1]
                val bx = g.x[i + 1] - g.x[i]; val by = g.y[i + 1] - g.y[i]
                val na = kotlin.math.sqrt(ax * ax + ay * ay)
                val nb = kotlin.math.sqrt(bx * bx + by * by)
                if (na >= SEG_MIN && nb >= SEG_MIN) {
                    // Headings are measured clockwise from north, so a positive turn is a right
                    // turn; wrap keeps the difference in (−π, π].
                    val turn = wrap(atan2(bx, by) - atan2(ax, ay))
                    // Example: a 0.1 rad turn with 5 m legs gives κ = 0.02 /m.
                    if (kotlin.math.abs(turn) <= TURN_CAP) turn / ((na + nb) / 2) else null
                } else null
            } else null
            g.kap.add(k)
        }
        // lean —— θ = atan(v²·κ / g)，κ 取相邻三点平均。
        val kn = g.kap.size
        val lEnd = if (closed) kn else kn - 1
        // θ at i needs kap[i+1] and v[i], so it trails both.
        while (g.theta.size < lEnd && g.theta.size < g.v.size) {
            val i = g.theta.size
            val km = if (i >= 1) g.kap[i - 1] else null
            val k0 = g.kap[i]
            val kp = if (i + 1 < kn) g.kap[i + 1] else null
            val v = g.v[i]
            if (km != null && k0 != null && kp != null && v != null && v >= V_MIN) {
                val kSmooth = (km + k0 + kp) / 3.0
                // Example: v = 10 m/s and κ = 0.02 give atan(0.204) ≈ 11.5°.
                val deg = Math.toDegrees(atan(v * v * kSmooth / G))
                // Angles beyond ±LEAN_CAP are stored as null and not counted in leanSamples.
                g.theta.add(kotlin.math.abs(deg).let { if (it <= LEAN_CAP) deg else null })
            } else g.theta.add(null)
            if (g.theta.last() != null) leanSamples++
        }
        // λ —— 相邻三点 θ 同号时取绝对值最小者，否则为空。
        val tn = g.theta.size
        val lbinEnd = if (closed) tn else tn - 1
        while (g.nl < lbinEnd) {
            val i = g.nl++
            val th = g.theta[i] ?: continue
            val ath = g.theta.getOrNull(i - 1); val atr = if (i + 1 < tn) g.theta[i + 1] else null
            val lam: Double? = when {
                // θ values 12, 10, 15 give λ = 10; mixed signs or any null give no λ.
                ath != null && atr != null && ath > 0 && th > 0 && atr > 0 -> minOf(ath, th, atr)
                ath != null && atr != null && ath < 0 && th < 0 && atr < 0 -> -minOf(-ath, -th, -atr)
                else -> null
            }
            if (lam != null) {
                if (lam > 0) {
                    maxRightDeg = max(maxRightDeg, lam)
                } else {
                    maxLeftDeg = max(maxLeftDeg, -lam)
                }
            }
            // Only non-null θ values get a curve sample; λ may be null.
            curve.add(LeanSample(g.s[i], th, lam))
        }
    }

    /**
     * Events are added in the order they end, each placed at its peak point.
     */
    val events: MutableList<Event> = mutableListOf()
    // endregion

    companion object {
        const val ACC_BACK = 1.5
        const val ACC_MAX_SPAN = 3.0
        const val ALGO_VERSION = 1
        const val COOLDOWN = 2.0
        const val DEFAULT_HARD_G = 0.30
        const val DT_BREAK = 3.0
        const val EARTH_R = 6_371_008.8
        const val G = 9.80665
        const val LEAN_CAP = 55.0  // deg
        const val SEG_MIN = 3.0
        const val TURN_CAP = 1.2   // rad
        const val V_MIN = 4.166666666666667  // 15 km/h in m/s

        // Rounds half up: 2.5 gives 3, and −2.5 gives −2.
        fun displayDeg(x: Double): Int = (x + 0.5).let { kotlin.math.floor(it).toInt() }

        // Runs the required push-then-finish sequence on a whole list.
        fun compute(pts: List<TrackPoint>, hardG: Double): RideStats {
            val r = RideStats(hardG)
            for (p in pts) r.push(p)
            r.finish()
            return r
        }

        // Brings an angle into (−π, π]; for example, 3.5 becomes about −2.78.
        private fun wrap(a: Double): Double {
            var r = a
            while (r > Math.PI) r -= 2 * Math.PI
            while (r <= -Math.PI) r += 2 * Math.PI
            return r
        }
    }
}
