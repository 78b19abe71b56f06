/*
 * Builds fixed elevation preview data: a synthetic 2400-point ride with a 140-point altitude gap,
 * a summary track from it, a barometer-fused copy, and three strips replayed from prefixes. The
 * lazy values all derive from points, while the strip getters replay on every read.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.BaroFusion
import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.ElevationLive
import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 海拔方案预览用的固定数据:2400 点,中段一截海拔缺失;
 * 气压点在真实海拔上偏移 -163m 并加噪声后经 BaroFusion 融合。
 */
object ElevationFixture {

    /** 线性同余伪随机,按 amp 缩放的噪声。 */
    class LCG(seed: Long) {
        private var state = seed
        fun noise(amp: Double): Double {
            // Modulus is 2^31, so the result lies in [-amp, amp).
            state = (state * 1103515245 + 12345) % 2147483648L
            return ((state.toDouble() / 2147483648.0) * 2 - 1) * amp
        }
    }

    private const val T0 = 1_758_000_000_000L

    val points: List<TrackPoint> by lazy {
        val n = 2400
        val rad = 300.0
        val cy = 30.234
        val cosLat = cos(cy * PI / 180)
        val lcg = LCG(7)
        // Points advance 5 m east per 450 ms, about 40 km/h, with a 300 m latitude swing.
        List(n) { i ->
            val d = i * 5.0
            val lat = cy + rad * sin(d / 1500) / 110540.0
            val lon = 119.725 + d / (111320.0 * cosLat)
            // 缺失段不消耗噪声序列
            val alt = if (i in 1240..1379) Double.NaN else lcg.noise(3.0) +
                (400 + 260 * sin(2 * PI * d / 9000.0) + 55 * sin(d / 700.0) + 22 * sin(d / 150.0))
            TrackPoint(lat, lon, alt, T0 + i * 450L, 11 + 2 * sin(d / 400.0))
        }
    }

    val track: RecordedTrack by lazy {
        RecordedTrack(
            "demo-elev", "9月27日 随便溜溜", createdAt = T0 + 2400 * 450L,
            distanceM = TrackMath.distanceM(points), durationS = TrackMath.durationS(points),
            maxSpeedKmh = TrackMath.maxSpeedKmh(points), avgSpeedKmh = TrackMath.avgSpeedKmh(points),
            ascentM = TrackMath.ascentM(points), shape = TrackMath.shapeOf(points), pauseCount = 0,
        )
    }

    /**
     * Feeds one BaroFusion the clean profile shifted down 163 m, the raw altitude (NaN in the gap)
     * and a drift of 0.45 per point, e.g. 45 at i=100.
     */
    val baroPoints: List<TrackPoint> by lazy {
        val lcg = LCG(9)
        val bf = BaroFusion()
        points.mapIndexed { i, raw ->
            val true_ = 400 + 260 * sin(2 * PI * (i * 5.0) / 9000) + 55 * sin(i * 5.0 / 700) + 22 * sin(i * 5.0 / 150)
            val drift = 0.45 * i
            val real = (true_ - 163) + lcg.noise(0.3)
            raw.copy(alt = bf.fuse(real, raw.alt, drift))
        }
    }

    val baroStrip: ElevationStrip
        get() = ElevationLive.replay(baroPoints.subList(0, 1600), ElevSource.BARO).strip().copy(weak = false)
    val ridingStrip: ElevationStrip
        get() = ElevationLive.replay(points.subList(0, 1600)).strip().copy(weak = false)
    /**
     * This 1300-point prefix ends 60 points into the gap and keeps its own weak flag; the
     * 1600-point strips cover the whole gap and force weak to false.
     */
    val weakStrip: ElevationStrip
        get() = ElevationLive.replay(points.subList(0, 1300)).strip()
}
