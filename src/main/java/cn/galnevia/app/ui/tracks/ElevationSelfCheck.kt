/*
 * Runs the elevation code against synthetic altitude series and a shared fixture track, and
 * records each check as a Row holding a pass flag and the measured value. The series are built
 * from seeded generators, so the same inputs recur on every call. They are fed to batch ascent,
 * streaming ascent, the barometric threshold, baro/GPS fusion, downsampling, profile building and
 * a JSON round trip. run appends rows in a fixed order, and summary counts them. Each run creates
 * fresh Live and BaroFusion objects, so no accumulator carries over between calls.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.BaroFusion
import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.Elevation
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.trackJson
import kotlinx.serialization.builtins.ListSerializer
import java.util.Locale

/**
 * 爬升算法自测。
 *
 * 用与 ElevationFixture 同款的确定性 LCG + 合成线路,灌入 `Elevation.fullAscent` /
 * `Elevation.Live` / `BaroFusion` / 降采样 / 剖面 / JSON 往返跑一遍,返回 [Row] 清单;
 * `negative=true` 注入一条故意失败的行。
 */
object ElevationSelfCheck {

    /** 一行自测:名字 + 是否通过 + 细节(真实数值)。 */
    data class Row(val name: String, val ok: Boolean, val detail: String)

    // ── 纯函数包装(喂合成数组,复用生产真函数)──────────────────
    private class Vec(val distances: DoubleArray, val altitudes: DoubleArray, val gaps: BooleanArray)

    /**
     * Spaces samples evenly, so 2001 points at the default 5 m span 0 to 10000 m. A missing gap
     * array becomes all-false of the same length, so only NaN altitudes or explicit flags split
     * the series.
     */
    private fun line(alt: DoubleArray, stepM: Double = 5.0, gap: BooleanArray? = null): Vec {
        val n = alt.size
        val d = DoubleArray(n) { it * stepM }
        return Vec(d, alt, gap ?: BooleanArray(alt.size))
    }

    // live(m):把一条线路一点点喂进 Live(默认门槛),返回流式累加的爬升。
    private fun live(m: Vec): Double {
        // Uses the default threshold, so barometric streaming needs its own loop further down.
        val l = Elevation.Live()
        for (i in m.altitudes.indices) {
            // The first sample has no predecessor, so its step is 0.
            val step = if (i == 0) 0.0 else m.distances[i] - m.distances[i - 1]
            l.add(m.altitudes[i], step, m.gaps[i])
        }
        return l.gainM
    }

    /**
     * Locale.US keeps the decimal point a dot, whatever the device locale.
     */
    private fun f2(x: Double) = String.format(Locale.US, "%.2f", x)

    /** 跑一遍自测返回每条结果。[negative]=true 注入一条故意失败。 */
    fun run(negative: Boolean = false): List<Row> {
        val rows = ArrayList<Row>()
        fun add(name: String, ok: Boolean, detail: String) = rows.add(Row(name, ok, detail))

        // ── 爬升:GPS 门槛 ───────────────────────────────────
        // 平地 ±8 m 噪声不能抖成假爬升。
        val flatRng = ElevationFixture.LCG(1)
        // 2001 points at 5 m is about 10 km of flat ground at 500 m with added noise.
        val flat = line(DoubleArray(2001) { flatRng.noise(8.0) + 500.0 })
        val flatGain = Elevation.fullAscent(flat.distances, flat.altitudes, flat.gaps)
        add("① 平地 ±8 m 抖 → 爬升 < 10", flatGain < 10.0, f2(flatGain))
        // 稀疏采样:每 15 m 一点,仍须压住。
        val sparseRng = ElevationFixture.LCG(1)
        // Same seed as the dense case, so these 667 points (about 9990 m) reuse the first 667
        // noise values.
        val flatSparse = line(DoubleArray(667) { sparseRng.noise(8.0) + 500.0 }, stepM = 15.0)
        val gSparse = Elevation.fullAscent(flatSparse.distances, flatSparse.altitudes, flatSparse.gaps)
        add("①b 平地 ±8 m 抖、每 15 m 一点 → 爬升 < 40", gSparse < 40.0, f2(gSparse))

        // 单调爬升 300 m(±5 m 噪声):应≈300。
        val monoRng = ElevationFixture.LCG(2)
        // Rises from 100 at index 0 to 400 at index 2000, which is 300 m of true gain.
        val mono = line(DoubleArray(2001) { 100.0 + 300.0 * it / 2000.0 + monoRng.noise(5.0) })
        val gMono = Elevation.fullAscent(mono.distances, mono.altitudes, mono.gaps)
        add("② 单调爬升 300 m → 290–310", gMono in 290.0..310.0, f2(gMono))

        // 3 m 锯齿低于门槛 → 爬升必须 = 0。
        val zig = line(DoubleArray(2001) { if (it % 2 == 0) 100.0 else 103.0 })
        val gZig = Elevation.fullAscent(zig.distances, zig.altitudes, zig.gaps)
        add("③ 3 m 锯齿 → 0", gZig == 0.0, f2(gZig))

        // 中间一段 NaN:两侧各自累加(各 ~60),不跨越 NaN 加爬升。
        val withNaN = DoubleArray(700) {
            // Each side climbs 0.2 per point for 300 points. That is 100 to 159.8 before the NaN
            // run and 200 to 259.8 after it, 59.8 + 59.8 = 119.6. The 40 m jump across the NaN run
            // must not be counted.
            when { it < 300 -> 100.0 + it * 0.2; it < 400 -> Double.NaN; else -> 200.0 + (it - 400) * 0.2 }
        }
        val gNaN = Elevation.fullAscent(line(withNaN).distances, withNaN, BooleanArray(700))
        add("④ 中间 NaN 两边各自累加 → 110–120", gNaN in 110.0..120.0, f2(gNaN))

        // 断点标记同效:两边各自累加,不跨越断点加爬升。
        val gapAt = BooleanArray(600) { it == 300 }
        // Same shape as the NaN case, but the break comes only from the flag at 300, which hides
        // the 159.8 to 200 step.
        val gapped = DoubleArray(600) { if (it < 300) 100.0 + it * 0.2 else 200.0 + (it - 300) * 0.2 }
        val gGap = Elevation.fullAscent(line(gapped, gap = gapAt).distances, gapped, gapAt)
        add("④c 断点标记两边各自累加 → 110–120", gGap in 110.0..120.0, f2(gGap))

        // 升 100→降 100→再升 50:净 +50、爬升 ≈150。
        val peak = DoubleArray(2500) {
            // Climbs 100 to 199.9, falls to 100.1, then climbs 100 to 149.9. True ascent is about
            // 99.9 + 49.9 ≈ 150, while the net change is only about +50.
            when { it < 1000 -> 100.0 + it * 0.1; it < 2000 -> 200.0 - (it - 1000) * 0.1; else -> 100.0 + (it - 2000) * 0.1 }
        }.let { line(it) }
        val gPeak = Elevation.fullAscent(peak.distances, peak.altitudes, peak.gaps)
        add("⑤ 升100降100升50 → 145–155", gPeak in 145.0..155.0, f2(gPeak))

        // ── 实时(流式)累加 ────────────────────────────────
        add("实时① 平地 < 10", live(flat) < 10.0, f2(live(flat)))
        add("实时② 单调爬升 280–310", live(mono) in 280.0..310.0, f2(live(mono)))
        add("实时③ 锯齿 = 0", live(zig) == 0.0, f2(live(zig)))
        add("实时⑤ 升降升 140–155", live(peak) in 140.0..155.0, f2(live(peak)))

        // ── 气压门槛(ElevSource.BARO)──────
        val by = ElevSource.BARO.hysteresisM
        // ① 平地 ±0.3 m 气压噪声 → 爬升 < 3。
        val baroRng3 = ElevationFixture.LCG(3)
        val baroFlat = line(DoubleArray(2001) { baroRng3.noise(0.3) + 500.0 })
        add("气压① 平地 ±0.3 m 噪声、门槛 2 → 爬升 < 3",
            Elevation.fullAscent(baroFlat.distances, baroFlat.altitudes, baroFlat.gaps, by) < 3.0,
            f2(Elevation.fullAscent(baroFlat.distances, baroFlat.altitudes, baroFlat.gaps, by)))
        // ③b 3 m 小坡:GPS 门槛 → 0、气压门槛 → ~3。
        val bump = DoubleArray(2001) { when { it < 800 -> 100.0; it < 900 -> 100.0 + (it - 800) * 3.0 / 100.0; else -> 103.0 } }
        val bumpLine = line(bump)
        val gpsBump = Elevation.fullAscent(bumpLine.distances, bumpLine.altitudes, bumpLine.gaps)
        val baroBump = Elevation.fullAscent(bumpLine.distances, bumpLine.altitudes, bumpLine.gaps, by)
        add("气压③b 3 m 小坡:GPS 门槛 → 0、气压门槛 → 2.5–3.5",
            gpsBump == 0.0 && baroBump in 2.5..3.5, "${f2(gpsBump)} / ${f2(baroBump)}")
        // ⑤ 升降升:气压门槛下爬升 ≈150。
        add("气压⑤ 升100降100升50、门槛 2 → 145–155",
            Elevation.fullAscent(peak.distances, peak.altitudes, peak.gaps, by).let { it in 145.0..155.0 },
            f2(Elevation.fullAscent(peak.distances, peak.altitudes, peak.gaps, by)))
        // 实时:气压流式累加在平地应 < 3。
        val baroLive = Elevation.Live(by)
        // Same loop as live(), but with the barometric Live built above.
        baroFlat.altitudes.indices.forEach { i ->
            val step = if (i == 0) 0.0 else baroFlat.distances[i] - baroFlat.distances[i - 1]
            baroLive.add(baroFlat.altitudes[i], step, baroFlat.gaps[i])
        }
        add("实时气压① 平地 < 3", baroLive.gainM < 3.0, f2(baroLive.gainM))
        // 融合:头 10 帧没有 GPS → 输出 NaN,第 10 帧起有值;偏移应 ≈163、末帧误差小。
        val baroRng = ElevationFixture.LCG(4)
        val gpsRng = ElevationFixture.LCG(5)
        val fuse = BaroFusion()
        var firstValid = -1
        var tailErr = Double.NaN
        var nanFrames = 0
        // truth climbs 0.05 per frame, from 200 to 229.95. The baro reading sits 163 below truth,
        // so the learned offset should come out near 163.
        for (i in 0 until 600) {
            val t = i.toDouble()
            val truth = 200.0 + 0.05 * t                       // 缓变海拔
            val baro = truth - 163.0 + baroRng.noise(0.3)      // 气压:有偏移 + 噪声
            val noise = gpsRng.noise(8.0)
            // GPS is NaN for frames 0 to 9, so exactly 10 NaN outputs are expected and the first
            // value at frame 10.
            val g = if (i < 10) Double.NaN else truth + noise
            val out = fuse.fuse(baro, g, t)
            if (out.isNaN()) nanFrames++ else if (firstValid < 0) firstValid = i
            if (i == 599) tailErr = out - truth
        }
        // A null offset becomes NaN, and the abs(...) < 3 comparison on NaN is false, so that row
        // fails.
        val offset = fuse.offset ?: Double.NaN
        add("融合:GPS 到之前 NaN、到了才有值", nanFrames == 10 && firstValid == 10, "NaN ${nanFrames} 帧 · 首值第 $firstValid 帧")
        add("融合:末帧误差 < 3 m、偏移 163 ± 3", kotlin.math.abs(tailErr) < 3.0 && kotlin.math.abs(offset - 163) < 3.0, "误差 ${f2(tailErr)} · 偏移 ${f2(offset)}")

        // ── 降采样 + NaN 断口保留 ───────────────
        val pts = ElevationFixture.points
        val cd = Elevation.cumulativeDist(pts)
        // The same gap flags go to both smooth and downsample, so both see the same breaks.
        val sm = Elevation.smooth(cd, DoubleArray(pts.size) { pts[it].alt }, BooleanArray(pts.size) { pts[it].gap })
        val ds = Elevation.downsample(cd, sm, BooleanArray(pts.size) { pts[it].gap })
        val dsTotal = ds.sumOf { it.size }
        add("降采样 ≤ 300 点", dsTotal <= 300, "$dsTotal 点")
        add("降采样 NaN 断口保留为两段", ds.size == 2, "${ds.size} 段")
        // 每段首尾点按原 dist 保留
        val segs = Elevation.segments(sm, BooleanArray(pts.size) { pts[it].gap })
        // segments gives a start and an exclusive end, hence end - 1. The == on doubles requires
        // downsample to keep the original distances, not interpolate them.
        add("降采样每段首尾点保留", ds.size == segs.size && ds.indices.all { k ->
            ds[k].first().dist == cd[segs[k].start] && ds[k].last().dist == cd[segs[k].end - 1]
        }, "")

        // gap 断点:夹具海拔里的无效值换成 400,只在 1000 处标 gap,应分成两段。
        val gapTest = BooleanArray(pts.size).also { it[1000] = true }        // 1000 处挂段间 gap
        // Non-finite altitudes are replaced with 400, so NaN cannot split the series and only the
        // flag at index 1000 can.
        val cleanPts = DoubleArray(pts.size) { if (pts[it].alt.isFinite()) pts[it].alt else 400.0 }
        val noGap = Elevation.smooth(cd, cleanPts, gapTest)
        val dsGap = Elevation.downsample(cd, noGap, gapTest)
        add("降采样 gap 断点保留为两段且 ≤ 300", dsGap.size == 2 && dsGap.sumOf { it.size } <= 300,
            "${dsGap.size} 段")

        // 短线路(100 点)原样保留
        val dsShort = Elevation.downsample(cd.copyOfRange(0, 100), sm.copyOfRange(0, 100), BooleanArray(100) { pts[it].gap })
        add("降采样 100 点 → 原样 100", dsShort.sumOf { it.size } == 100, "")

        // ── 夹具剖面 ────────────────────────────────
        val profile = ElevationProfile.build(pts)
        add("夹具剖面可建(有效点 ≥ 10%、≥ 0.5 km)", profile != null,
            profile?.let { "最高 ${"%.1f".format(java.util.Locale.US, it.maxM)} 最低 ${"%.1f".format(java.util.Locale.US, it.minM)} 总里程 ${it.totalM.toInt()} m" } ?: "null")

        // ── 剖面降级 ───────────────────
        val allNaN = pts.map { it.copy(alt = Double.NaN) }
        add("全无效海拔 → 不出剖面", ElevationProfile.build(allNaN) == null, "")
        // 不足 0.5 km:只取前 80 点
        val tinyShort = pts.subList(0, 80)
        add("不足 0.5 km → 不出剖面", ElevationProfile.build(tinyShort) == null, "")

        // ── 落盘 JSON 往返 ───────────────────────────
        // NaN 海拔过一趟 JSON 仍须是 NaN,其它海拔不变。
        val back = runCatching {
            val json = trackJson.encodeToString(ListSerializer(TrackPoint.serializer()), pts)
            trackJson.decodeFromString(ListSerializer(TrackPoint.serializer()), json)
        }.getOrNull()
        // Index 1300 must come back as NaN, and index 100 must come back with its altitude
        // unchanged.
        val roundOk = back != null && back.size == pts.size &&
                back[1300].alt.isNaN() && back[100].alt == pts[100].alt
        add("含 NaN 海拔的点落盘往返不丢、NaN 仍是 NaN", roundOk, "")

        // ── 负对照(故意失败)──────────────────────
        if (negative) add("负对照(故意失败)", false, "")

        return rows
    }

    /** 综合摘要,如 "ELEV-SELFCHECK 17/18 PASS · 1 FAIL"。 */
    fun summary(rows: List<Row>): String {
        // An empty list gives "ELEV-SELFCHECK 0/0 PASS" with no FAIL suffix, because the suffix is
        // added only when fail > 0.
        val fail = rows.count { !it.ok }
        return "ELEV-SELFCHECK ${rows.size - fail}/${rows.size} PASS" +
            if (fail > 0) " · $fail FAIL" else ""
    }
}
