package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import cn.galnevia.app.data.ElevSample
import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.FuelEstimate
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.UserProfile
import cn.galnevia.app.data.Vehicle
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private const val DAY = 24 * 3600 * 1000L
/** 31-char title; [LONG_TITLE_61] extends it to 61 chars. */
private const val LONG_NAME_31 = "临安出发经太湖源镇翻过天目山大峡谷再绕回青山湖边吃一碗片儿川面"
private const val LONG_TITLE_61 =
    LONG_NAME_31 + "然后顺着苕溪一路骑回余杭老街喝杯茶再慢慢骑回家歇歇脚睡上一觉"

/**
 * Read once when the file is initialised; all relative fixture times share it, so they shift on
 * every run.
 */
internal val demoBase = System.currentTimeMillis()

/**
 * Uses the device zone, so the same wall time yields different epoch values in different zones.
 */
private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int): Long =
    LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

// ── Garage fixtures (FuelEstimate basis) ──────────────────────────────────────

private fun demoFuelV(brand: String, engine: String, model: String) =
    Vehicle(brand = brand, category = engine, model = model)

/**
 * Any unrecognised garage key, including the empty default, gets the single-bike garage.
 */
fun demoFuel(
    garage: String = "",
): FuelBasis = FuelEstimate.basis(
    UserProfile(
        nickname = "夹具",
        vehicles = when (garage) {
            "ev" -> listOf(demoFuelV("小牛", "电动", "NQi GT"))
            "mixed" -> listOf(demoFuelV("小牛", "电动", "NQi GT"), demoFuelV("春风", "仿赛", "450SR"))
            "nocat" -> listOf(demoFuelV("雅马哈", "", "XMAX"))
            "novehicle" -> emptyList()
            else -> listOf(demoFuelV("宝马", "仿赛", "S 1000 RR"))
        },
    ),
)

// ── Trail fixtures ────────────────────────────────────────────────────────────

/** A closed ring of samples around a centre. */
fun demoPoints(
    n: Int = 240,
    radiusM: Double = 1500.0,
): List<TrackPoint> {
    val lat0 = 30.234
    val lon0 = 119.725
    val dLat = radiusM / 110540.0
    // Longitude degrees shrink with cos(latitude); at 30.234° one degree is about 111320 × 0.864 ≈
    // 96,200 m, so a 1500 m radius is about 0.0156°.
    val dLon = radiusM / (111320 * cos(lat0 * PI / 180))
    val t0 = demoBase - 2 * DAY
    return (0 until n).map { i ->
        val a = 2 * PI * i / n
        TrackPoint(
            lat = lat0 + dLat * sin(a),
            lon = lon0 + dLon * cos(a),
            alt = 60 + 60 * (1 - cos(a)),
            t = t0 + i * 1000L,
            speed = 11.0 + 3 * sin(a * 3),
        )
    }
}

/** A straight west→east sample line (p2p start/end preview). [gapAtHead] flags the first sample as a gap. */
internal fun demoLine(lenM: Double, n: Int, t0: Long, offsetM: Double = 0.0, gapAtHead: Boolean = false): List<TrackPoint> {
    val lat0 = 30.234
    val lon0 = 119.725
    val dLon = 111320 * cos(lat0 * PI / 180)
    return (0 until n).map { i ->
        TrackPoint(
            lat = lat0,
            lon = lon0 + (offsetM + lenM * i / (n - 1)) / dLon,
            alt = 80 + i * 0.2,
            t = t0 + i * 1000L,
            speed = 12.0,
            gap = gapAtHead && i == 0,
        )
    }
}

/** A ~499 m zigzag of 101 dense, slow samples: 50 steps heading 30° north of east, then 50 steps 30° south of east. */
fun demoCity499(t0: Long = demoBase - 2 * DAY): List<TrackPoint> {
    val lat0 = 30.234
    val lon0 = 119.725
    val dLat = 110540.0
    val dLon = 111320 * cos(lat0 * PI / 180)
    val out = ArrayList<TrackPoint>(101)
    var e = 0.0
    var n = 0.0
    fun add(i: Int) =
        out.add(TrackPoint(lat = lat0 + n / dLat, lon = lon0 + e / dLon, alt = 990.0, t = t0 + i * 2280L, speed = 2.2))
    add(0)
    // 4.99 m per step over 2280 ms is about 2.19 m/s, matching the 2.2 speed. 100 steps cover 499
    // m of path but only about 432 m net east.
    val step = 249.5 / 50
    for (i in 1..50) {
        e += cos(PI / 6) * step
        n += sin(PI / 6) * step
        add(i)
    }
    for (i in 1..50) {
        e += cos(-PI / 6) * step
        n += sin(-PI / 6) * step
        add(50 + i)
    }
    return out
}

/** A straight line of samples along [bearingDeg], one sample about every 8 m. */
internal fun demoHeadingLine(bearingDeg: Double, lenM: Double): List<TrackPoint> {
    val lat0 = 30.234
    val lon0 = 119.725
    val k = PI * bearingDeg / 180
    // Truncates, so lenM must be at least 8 m; below that n is 0 and every frac divides by zero.
    // Bearing 0 points north and 90 east.
    val n = (lenM / 8).toInt()
    val t0 = demoBase - 2 * DAY
    return (0..n).map { i ->
        val frac = i.toDouble() * lenM / n
        TrackPoint(
            lat = lat0 + frac * cos(k) / 110540.0,
            lon = lon0 + frac * sin(k) / (111320 * cos(lat0 * PI / 180)),
            alt = 60.0,
            t = t0 + i * 1000L,
            speed = 8.0,
        )
    }
}

internal fun demoShortLine(lenM: Double): List<TrackPoint> {
    // Adds 1 and keeps at least two samples, keeping demoLine's n - 1 divisor non-zero;
    // 12 m gives 3 samples 6 m apart.
    val n = maxOf(2, (lenM / 5).toInt() + 1)
    return demoLine(lenM, n, demoBase - 2 * DAY)
}

/** After each index in [at], inserts a sample 6 m further east and 90 s later, shifting all following times by 90 s. */
internal fun withPauses(pts: List<TrackPoint>, at: List<Int>): List<TrackPoint> {
    val out = ArrayList<TrackPoint>(pts.size + at.size)
    var shift = 0L
    for ((i, p) in pts.withIndex()) {
        // copy keeps every other field, including isGap.
        out += p.copy(t = p.t + shift)
        // The shift accumulates, so every later sample is delayed by 90 s per earlier pause. An
        // index listed twice still inserts only once.
        if (i in at) { shift += 90_000; out += p.copy(lon = p.lon + 6.0 / (111320 * cos(p.lat * PI / 180)), t = p.t + shift) }
    }
    return out
}

// ── Ride-card scenarios ───────────────────────────────────────────────────────

/** Ride-card fixtures covering loop, point-to-point, out-and-back, very short and very long rides. */
val cardTracks: List<RecordedTrack> = listOf(
    // 1 · 完整数据 · 环线
    RecordedTrack("demo-1", "青山湖环线", at(2026, 9, 27, 14, 5), 68400, 7800, 92, 31, 720, "loop"),
    // 2 · 短标题 + 起终点 + 标签
    RecordedTrack("demo-2", "临安 → 大明山", at(2026, 9, 20, 18, 42), 53100, 6480, 87, 29, 1140, "p2p",
        startName = "临安区青山湖街道", endName = "临安区太湖源镇", tags = listOf("弯道", "风景")),
    // 3 · 环线 loop
    RecordedTrack("demo-3", "莫干山小环线", at(2026, 8, 28, 9, 30), 41000, 4500, 76, 33, 610, "loop",
        startName = "德清县莫干山镇", endName = "德清县莫干山镇", tags = listOf("盘山")),
    // 4 · 短距离（无路线类型/笔记/标签）
    RecordedTrack("demo-4", "楼下试一圈", at(2026, 8, 26, 20, 15), 600, 180, 28, 12, 2),
    // 5 · 长数值 — ≥1000 m / ≥10 km 全进位显示
    RecordedTrack("demo-5", "川西大环线第一天", at(2026, 8, 23, 7, 10), 612000, 45300, 121, 49, 5320, "p2p"),
    // 6 · 超长标题
    RecordedTrack("demo-6", "周末和老王他们去太湖源再绕大明山最后回临安吃饭", at(2026, 8, 16, 16, 48),
        22300, 3120, 61, 25, 86, tags = listOf("休闲")),
    // 7 · 往返
    RecordedTrack("demo-7", "径山往返", at(2026, 8, 9, 10, 20), 34200, 3900, 71, 32, 480, "outAndBack",
        startName = "余杭区径山镇", endName = "余杭区径山镇", tags = listOf("弯道")),
)

/** The first three ride-card fixtures. */
val demoTracks: List<RecordedTrack> = cardTracks.take(3)

/**
 * A static local is read without tracking, so providing a new value recomposes the whole subtree.
 * With no provider it falls back to a default RideCardFixture.
 */
val LocalRideCardFixture: ProvidableCompositionLocal<RideCardFixture> = staticCompositionLocalOf { RideCardFixture() }

// ── Elevation strip ───────────────────────────────────────────────────────────

/** 101 samples over the last 5 km up to [endDist], climbing 140 m to [endAlt] with a small ripple. */
fun stripFixture(endDist: Double, endAlt: Double): ElevationStrip {
    val samples = (0..100).map { i ->
        val f = i.toDouble() / 100
        val back = 1 - f
        // At f = 1 the ripple term is 18·sin 13 ≈ +7.6 m, so the last sample sits that far above
        // endAlt.
        ElevSample(endDist - 5000.0 * back, endAlt - 140 * back + 18 * sin(f * 13))
    }
    return ElevationStrip(listOf(samples), endDist, false)
}

/** 演示用:把轨迹末点当作一次实时定位,时间取 [startElapsed](elapsedRealtime)那一刻。 */
internal fun liveAtEnd(startElapsed: Long, pts: List<TrackPoint>): LiveFix? = pts.lastOrNull()?.let {
    val atMs = System.currentTimeMillis() - (android.os.SystemClock.elapsedRealtime() - startElapsed)
    LiveFix(it.lat, it.lon, 8f, atMs)
}
