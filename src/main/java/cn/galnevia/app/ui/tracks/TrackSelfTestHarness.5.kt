/*
 * Builds a self-test table for track framing, the map scale bar and heading-up bearing, comparing
 * each expected string with a value computed live. Synthetic tracks are laid out in metres east
 * and north of a fixed base point and turned into latitude and longitude. `read` runs
 * `TrackCamera.fit` and then `MapScale.nice`. `hb` and `ht` go through
 * `TrackMath.headingUpBearing`. Every result is collected into `Check` rows and handed to
 * `CheckList` for display.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.MapScale
import cn.galnevia.app.data.TrackCamera
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import kotlin.math.cos
import kotlin.math.sin

/**
 * 轨迹取景、比例尺与车头朝上航向的自测台：每条用例列出期望值与实算值。
 * 取景用例以 40.18°N 44.51°E 为基准铺点，航向用例以 30.234°N 119.725°E 为基准铺点。
 */
@Composable
fun TrackCameraHarness() {
    // `remember` builds the whole list once, so the geometry and fits are not recomputed on
    // recomposition.
    val checks = remember {
        val baseLat = 40.18
        val baseLon = 44.51
        val mPerDeg = 111_320.0
        // Metres per degree of longitude shrinks with cos(latitude): at 40.18°N this is about
        // 111,320 × 0.764 ≈ 85,000 m.
        val mPerDegLon = mPerDeg * cos(baseLat * Math.PI / 180.0)
        val insets = TrackCamera.Insets(24.0, 24.0, 60.0, 24.0)
        val mPerDegLon30 = mPerDeg * cos(30.234 * Math.PI / 180.0)

        /** 基准点以东 eastM 米、以北 northM 米的采样点(高程 990)。 */
        fun p(
            eastM: Double,
            northM: Double,
            anchor: Boolean = false,
        ): TrackPoint = TrackPoint(
            northM / 110_540.0 + baseLat,
            baseLon + eastM / mPerDegLon,
            990.0,
            0L,
            0.0,
            anchor,
        )

        /** 周长 circumferenceM 的整圆(121 点,首尾重合)。 */
        fun circle(circumferenceM: Double): List<TrackPoint> =
            (0..120).map { i ->
                val r = circumferenceM / (2.0 * Math.PI)
                // `i` runs 0..120, so the angle reaches exactly 2π and the last point repeats the
                // first.
                val a = 2.0 * Math.PI * i / 120
                p(r * cos(a), r * sin(a))
            }

        /** 从起点沿 bearing°(东=0 逆时针,90 = 正北)步进 0..lengthM(101 点)。 */
        fun line(lengthM: Double, bearing: Double): List<TrackPoint> =
            (0..100).map { i ->
                val b = bearing * Math.PI / 180.0
                // Each step is `lengthM / 100`, so a 499 m line has 101 points about 4.99 m apart;
                // bearing 0 goes east and 90 goes north.
                val s = lengthM * i / 100
                p(s * cos(b), s * sin(b))
            }

        /** H:先沿 +30° 再沿 −30°,各 50 步 × 4.99 米。 */
        fun user(): List<TrackPoint> {
            val bearing = mutableListOf<TrackPoint>()
            var hx = 0.0
            var hy = 0.0
            bearing += p(hx, hy)
            // Each +30° step adds about 4.32 m east and 2.50 m north. After 50 steps the track is
            // about 216 m east and 124.75 m north.
            repeat(50) { hx += cos(Math.PI / 6) * 4.99; hy += sin(Math.PI / 6) * 4.99; bearing += p(hx, hy) }
            // The −30° leg cancels the northward rise, so the track ends about 432 m east, back at
            // the base latitude.
            repeat(50) { hx += cos(-Math.PI / 6) * 4.99; hy += sin(-Math.PI / 6) * 4.99; bearing += p(hx, hy) }
            return bearing
        }

        fun read(track: List<TrackPoint>): String {
            // The viewport is 408 × 230 dp. If the bottom inset is 60 and the other three are 24,
            // the usable area is 360 × 146 dp. A null fit is reported as "nil".
            val fit = TrackCamera.fit(track, 408.0, 230.0, insets) ?: return "nil"
            val nice = MapScale.nice(fit.mpd)
            return Fmt.num("%.2f · %s · %.1f", fit.mpd, MapScale.label(nice.distM), nice.widthDp)
        }

        // Like `p`, but around a second base point, using its own longitude scale.
        fun q(eastM: Double, northM: Double, anchor: Boolean = false): TrackPoint =
            TrackPoint(northM / 110_540.0 + 30.234, 119.725 + eastM / mPerDegLon30, 0.0, 0L, 5.0, anchor)

        // Produces `n + 1` points; for example, `walk(0, 0, 5, 0, 6)` gives 7 points running 0..30
        // m east.
        fun walk(eStart: Double, nStart: Double, eStep: Double, nStep: Double, n: Int): List<TrackPoint> =
            (0..n).map { i -> q(eStart + eStep * i, nStart + i * nStep) }

        fun hb(track: List<TrackPoint>, minMoveM: Double = 20.0): String =
            TrackMath.headingUpBearing(track, minMoveM)?.let { Fmt.num("%.0f", it) } ?: "nil"

        // 停车或精度不知道时不出航向
        fun ht(track: List<TrackPoint>, accuracyM: Double?, moving: Boolean): String =
            if (!moving || accuracyM == null) "nil" else hb(track, TrackMath.headingUpBaselineM(accuracyM))

        // Rows are appended in order, and that order is the order of display.
        val out = mutableListOf<Check>()

        // A/B/C：100 米量级。
        out += Check("A 150 米小环", "1.20 · 100米 · 83.3",
            read(circle(150.0)))
        // 499 m ÷ 360 dp ≈ 1.39 m/dp, which is close to the expected 1.38.
        out += Check("B 499 米东西", "1.38 · 100米 · 72.2",
            read(line(499.0, 0.0)))
        out += Check("C 499 米南北", "3.44 · 200米 · 58.2",
            read(line(499.0, 90.0)))
        out += Check("H 用户那趟 499 米(±30°)", "1.20 · 100米 · 83.3", read(user()))
        // D/E/F/G：公里量级。
        out += Check("D 2 公里环", "4.39 · 200米 · 45.6",
            read(circle(2_000.0)))
        out += Check("E 10 公里东西", "27.75 · 2公里 · 72.1",
            read(line(10_000.0, 0.0)))
        out += Check("F 60 公里环", "131.59 · 10公里 · 76.0",
            read(circle(60_000.0)))
        out += Check("G 300 公里南北", "2066.97 · 100公里 · 48.4",
            read(line(300_000.0, 90.0)))
        // X：5 公里外孤点 + 322 米近轨(步长 14,近轨首点为锚)→ 按近轨量。
        val anchorTrack = listOf(p(-5_000.0, 0.0)) +
            (0..23).map { p(it * 14.0, 0.0, anchor = it == 0) }
        // The expected value matches the small ring in A, so only the 322 m near track sets the
        // scale, not the isolated point 5 km away.
        out += Check("X 跨断点(5 公里外孤点锚 + 322 米)", "1.20 · 100米 · 83.3",
            read(anchorTrack))
        // 两段轨迹：0..499 东西 + 自 2000 米起的第二段 2000..2499 东西(第二段首点为锚)。
        val twoSegs = (0..100).map { p(499.0 * it / 100, 0.0) } +
            (0..100).map { p(2_000.0 + 499.0 * it / 100, 0.0, anchor = it == 0) }
        // This expectation is close to 2,499 m ÷ 360 dp, so both segments are framed even though
        // the second starts at an anchor.
        out += Check("跨断点两段(0–499 + 2000–2499 米)", "6.93 · 500米 · 72.1",
            read(twoSegs))
        // 全国视野：两端点 2500 公里东西段。
        out += Check("2500 公里东西(全国视野)", "6936.64 · 500公里 · 72.1",
            read(listOf(p(0.0, 0.0), p(2_500_000.0, 0.0))))

        // 499 米东西:取景中心相对轨迹纬度、东西中点的偏移(按 dp 计)。
        val leg499 = line(499.0, 0.0)
        val fit499 = TrackCamera.fit(leg499, 408.0, 230.0, insets)!!
        out += Check(
            "499 米东西:包络中心落可用区中心(下比上多留 36)", "以南 18 · 东西偏 0",
            run {
                val lat = leg499.first().lat
                val mid = (leg499.first().lon + leg499.last().lon) / 2
                // South and east offsets are converted from metres to dp by dividing by the fitted
                // metres per dp. The expected 18 dp is half of the 36 dp difference between the 60
                // and 24 insets.
                val south = TrackMath.haversine(fit499.lat, mid, lat, mid) / fit499.mpd
                val east = TrackMath.haversine(fit499.lat, fit499.lon, fit499.lat, mid) / fit499.mpd
                "${if (fit499.lat < lat) "以南" else "以北"} ${Fmt.num("%.0f", south)} · 东西偏 ${Fmt.num("%.0f", east)}"
            },
        )
        // 档位表:选档与宽度
        out += Check("档位表 5 公里/dp → 200公里 · 40dp", "200公里 · 40.0",
            run {
                val pick = MapScale.nice(5_000.0)
                "${MapScale.label(pick.distM)} · ${Fmt.num("%.1f", pick.widthDp)}"
            })
        // 首页与轨迹共用 MapScale.nice
        out += Check("首页 18.5 级 @37.4°N(1.087)→ 50米(不变)", "50米",
            MapScale.label(MapScale.nice(1.087).distM))

        // ── 航向(车头朝上) ──
        out += Check("航向 正东 30 米", "90",
            hb(walk(0.0, 0.0, 5.0, 0.0, 6)))
        // A due-north bearing may come back as 360, so it is folded to 0 before comparing.
        out += Check("航向 正北 30 米", "0",
            hb(walk(0.0, 0.0, 0.0, 5.0, 6)).let { if (it == "360") "0" else it })
        // U 形掉头:北 50 → 南 20(方位 180)
        out += Check("航向 U 形掉头(北 50 → 南 20)", "180",
            hb(walk(0.0, 0.0, 0.0, 5.0, 10) + walk(3.0, 45.0, 0.0, -5.0, 4)))
        // 只走 15 米,不足 20 米 → 冻结
        out += Check("航向 不足 20 米 → 冻结", "nil",
            hb(walk(0.0, 0.0, 5.0, 0.0, 3)))
        // 断点(锚点)后只有 15 米 → 冻结,不跨重锚
        val sessions = walk(0.0, 0.0, 5.0, 0.0, 10) +
            listOf(q(5_000.0, 0.0, true)) +
            walk(5_000.0, 5.0, 0.0, 5.0, 2)
        // After the anchor, the track only moves from 5 to 15 m north, 15 m in all. The expected
        // nil means the bearing must not reach back across the anchor.
        out += Check("航向 断点后只有 15 米 → 冻结(不跨重锚)", "nil",
            hb(sessions))
        out += Check("航向 精度 25 米 → 基线 50 米,30 米不够", "nil",
            hb(walk(0.0, 0.0, 5.0, 0.0, 6), TrackMath.headingUpBaselineM(25.0)))
        out += Check("航向 精度 25 米 + 东 60 米 → 用 50 米基线 → 90", "90",
            ht(walk(0.0, 0.0, 5.0, 0.0, 12), 25.0, true))
        out += Check("航向 精度 29 / 30 / 31 米(东 80)→ 转 / 转 / 冻结", "90/90/nil",
            listOf(29.0, 30.0, 31.0).joinToString("/") {
                // An 80 m eastward track is long enough for a 58 or 60 m baseline. At 31 m
                // accuracy the expected value is nil even so.
                ht(walk(0.0, 0.0, 5.0, 0.0, 16), it, true)
            })
        out += Check("航向 停车(moving = false)→ 冻结", "nil",
            ht(walk(0.0, 0.0, 5.0, 0.0, 16), 5.0, false))
        out += Check("航向 精度不知道(null)→ 冻结", "nil",
            ht(walk(0.0, 0.0, 5.0, 0.0, 16), null, true))
        out
    }
    // `CheckList` gets a title, a summary of the rules under test, and the computed rows.
    CheckList(
        "轨迹取景 · 比例尺 · 车头朝上航向(双端同一批用例)",
        "取景:米/dp = max(东西米 ÷ 可用宽, 南北米 ÷ 可用高, 1.2);边距 上/左/右 24、下到比例尺块顶(这里按 60 算)。航向:末点与往回累计 ≥ max(20, 2×精度) 米那一点的方位角,只看最后一段;精度差于 30 米 / 停车 / 精度不知道 → 冻结。",
        checks,
    )
}
