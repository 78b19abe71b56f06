/*
 * Defines a Compose self-test screen for RideZoom's speed-based tier switching. The harness builds
 * fixed speed-sample sequences, runs them through RideZoom with small helpers, and passes each
 * expected and actual string pair to CheckList. rideZoomTier makes one tier decision over a whole
 * list. rideZoomRoll and rideZoomRollFrames feed samples one at a time into a growing window and
 * record each tier change as a chain of RideZoom.SCALE_M values joined by "→". Tier results are
 * indices into SCALE_M throughout, and a demoTrack factory builds sample RecordedTrack values.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.MapScale
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideLive
import cn.galnevia.app.data.RideZoom
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.ZoomSample

/**
 * Formats TrackMath's heading-up target as whole degrees with "%.0f", or returns the literal "nil"
 * when it is null.
 */
private fun headingUpText(positions: List<TrackPoint>, lat: Double?, bearingFromMove: Boolean): String =
    TrackMath.headingUpTarget(positions, lat, bearingFromMove)?.let { Fmt.num("%.0f", it) } ?: "nil"

// RideZoom 按速度换档自检:档位定的是目标米/dp,平滑用 5 秒窗口下中位数。
@Composable
fun RideZoomHarness() {
    // remember has no keys, so the list, and every RideZoom call inside it, is computed once per
    // composition instead of on each recomposition.
    val checks = remember {
        // Base time in milliseconds; every generated sample time is t0 plus an offset.
        val t0 = 1_700_000_000_000L
        // ── 有帧的秒:0-9 和 30-40,都是 80km/h;中间 10-29 秒是没帧的隧道
        val speeds: Map<Int, Double> =
            ((0..9) + (30..40)).associateWith { 80.0 }
        // ── 14/16 km/h 交替,每秒一个采样,共 20 秒
        val bump = List(20) { i ->
            ZoomSample(1_700_000_000_000L + i * 1000L, if (i % 2 == 0) 14.0 else 16.0)
        }
        // Runs the 14/16 alternation from tier 0 once; the last check expects the chain to stay
        // "100", meaning no change was recorded.
        val bumpRoll = rideZoomRoll(bump)
        // Each Check pairs a label and an expected string with the actual string computed here;
        // tier index 1 prints as "200" and index 3 as "1000".
        return@remember listOf(

            Check("目标米/dp 每档都落在比例尺那一档里",
                expected = "100/200/500/1000",
                actual = RideZoom.TARGET_MPD.joinToString("/") { MapScale.nice(it).distM.toInt().toString() },
            ),
            // ── 升档门限:持续 3 秒 ≥ 15
            Check("恰好 15km/h 持续 3 秒 → 升 200 米",
                expected = "200",
                actual = rideZoomTier(0, rideZoomRun(t0, 4, 15.0)),
            ),
            Check("14.9km/h 持续 10 秒 → 不升",
                expected = "100",
                actual = rideZoomTier(0, rideZoomRun(t0, 11, 14.9)),
            ),
            Check("20km/h 持续 2.9 秒 → 不升",
                expected = "100",
                actual = rideZoomTier(0, rideZoomRun(t0, 3, 20.0) + ZoomSample(t0 + 2900, 20.0)),
            ),
            Check("20km/h 持续 3.0 秒 → 升",
                expected = "200",
                actual = rideZoomTier(0, rideZoomRun(t0, 3, 20.0) + ZoomSample(t0 + 3000, 20.0)),
            ),
            // ── 速度在升降门限之间时不换档;降档要持续 6 秒
            Check("12km/h 在 100 米档:10 秒不动(没到 15)",
                expected = "100",
                actual = rideZoomTier(0, rideZoomRun(t0, 11, 12.0)),
            ),
            Check("12km/h 在 200 米档:10 秒不动(没到 10 也没到 35)",
                expected = "200",
                actual = rideZoomTier(1, rideZoomRun(t0, 11, 12.0)),
            ),
            Check("30km/h 在 500 米档:10 秒不动(没跌破 28)",
                expected = "500",
                actual = rideZoomTier(2, rideZoomRun(t0, 11, 30.0)),
            ),
            Check("200 米档 9.9km/h 持续 6 秒 → 回 100 米",
                expected = "100",
                actual = rideZoomTier(1, rideZoomRun(t0, 7, 9.9)),
            ),
            Check("200 米档 9.9km/h 持续 5 秒 → 还不回",
                expected = "200",
                actual = rideZoomTier(1, rideZoomRun(t0, 6, 9.9)),
            ),
            Check("1 公里档 50km/h 持续 6 秒 → 降到 500 米(没跌破 28,停在那)",
                expected = "500",
                actual = rideZoomTier(3, rideZoomRun(t0, 7, 50.0)),
            ),
            // 停车:一次判档降到底
            Check("1 公里档 停车 0km/h 持续 6 秒 → 一次落到 100 米",
                expected = "100",
                actual = rideZoomTier(3, rideZoomRun(t0, 7, 0.0)),
            ),
            Check("1 公里档 停车 5 秒 → 还不降",
                expected = "1000",
                actual = rideZoomTier(3, rideZoomRun(t0, 6, 0.0)),
            ),
            // 偶数个采样取下中位数
            Check("下中位数 [0,0,0,70,70,70] → 0",
                expected = "0",
                actual = rideZoomMedian(t0, 0.0, 0.0, 0.0, 70.0, 70.0, 70.0),
            ),
            Check("下中位数 [0,0,70,70,70,70] → 70",
                expected = "70",
                actual = rideZoomMedian(t0, 0.0, 0.0, 70.0, 70.0, 70.0, 70.0),
            ),
            // ── staleFix 时不改档,不管采样是多少
            Check("staleFix → 1 公里档原样不动(哪怕采样全是 0)",
                expected = "1000",
                actual = rideZoomTier(3, rideZoomRun(t0, 10, 0.0), staleFix = true),
            ),
            Check("staleFix → 100 米档原样不动(哪怕采样全是 90)",
                expected = "100",
                actual = rideZoomTier(0, rideZoomRun(t0, 10, 90.0), staleFix = true),
            ),
            // ── 一个 90 的尖峰卷不动中位数
            Check("10km/h 里夹一个 90 的尖峰 → 不升",
                expected = "100",
                actual = rideZoomTier(0,
                    rideZoomRun(t0, 4, 10.0) +
                        ZoomSample(t0 + 4000, 90.0) +
                        rideZoomRun(t0, 3, 10.0, baseMs = 5000)),
            ),
            // ── 滚动:逐个喂采样,记下每次换档
            Check("滚动 出隧道 0 → 70km/h:直接进 1 公里,不经过 200 / 500",
                expected = "100→1000",
                actual = rideZoomRoll(
                    rideZoomRun(t0, 5, 0.0) + rideZoomRun(t0, 10, 70.0, baseMs = 5000)),
            ),
            Check("滚动 10 → 25 → 60 → 80km/h 各 8 秒:逐档升",
                expected = "100→200→500→1000",
                actual = rideZoomRoll(
                    rideZoomRun(t0, 8, 10.0) +
                        rideZoomRun(t0, 8, 25.0, baseMs = 8000) +
                        rideZoomRun(t0, 8, 60.0, baseMs = 16000) +
                        rideZoomRun(t0, 8, 80.0, baseMs = 24000)),
            ),
            Check("滚动 80km/h 刹到 5km/h:一次落回 100 米(只缩放一次)",
                expected = "1000→100",
                actual = rideZoomRoll(
                    rideZoomRun(t0, 10, 80.0) + rideZoomRun(t0, 12, 5.0, baseMs = 10000),
                    start = 3),
            ),
            // 按秒逐帧喂,10-29 秒没帧
            Check("滚动 20 秒隧道(80 进、80 出):档位一次都不动",
                expected = "1000",
                actual = rideZoomRollFrames(t0, speeds, 0..40, startIdx = 3),
            ),
            Check("反证:没帧那几秒也照喂 0 → 出隧道先拉近再拉远",
                expected = "1000→100→1000",
                actual = rideZoomRollFrames(t0, speeds, 0..40, startIdx = 3, gapFed = true),
            ),
            Check("滚动 15km/h 上下抖(14/16 交替)20 秒:不来回缩放",
                expected = "100",
                actual = bumpRoll),
        )
    }
    // Hands the title, the rule summary text and the precomputed checks to CheckList.
    CheckList(
        "RideZoom 按速度换档自检(双端同一批用例)",
        "档位定的是「目标米/dp」(100米 1.2 / 200米 2.4 / 500米 6.0 / 1公里 12.0),不是缩放级别:同一级别下米/dp 随纬度变," +
            "按米/dp 定档比例尺才在任何纬度读出同一个数。平滑 = 5 秒窗口下中位数;升:持续 3 秒 ≥ 15/35/65,可跨档;" +
            "降:持续 6 秒 < 10/28/55,一次判档降到底;帧龄 > 3 秒的那几秒不喂采样,staleFix(8 秒)不改档。",
        checks,
    )
}

/** seconds 个采样,从 t0 + baseMs 起每 stepMs 一个,速度都是 kmh。 */
private fun rideZoomRun(t0: Long, seconds: Int, kmh: Double, baseMs: Long = 0, stepMs: Long = 1000): List<ZoomSample> =
    (0 until seconds).map { ZoomSample(t0 + baseMs + it * stepMs, kmh) }

/** 从 start 档起逐个喂采样,返回经过的档位,如 100→1000。 */
private fun rideZoomRoll(runKmh: List<ZoomSample>, start: Int = 0): String {
    // The start tier is recorded first, so the result has at least one entry even when nothing
    // changes.
    val idx = ArrayList<Int>()
    var i = start
    idx += i
    // The window starts empty and gains one sample per iteration; trimmed is given that sample's
    // own timestamp, so cutting is relative to the sample time, not to the clock.
    var window = emptyList<ZoomSample>()
    for (s in runKmh) {
        window = RideZoom.trimmed(window + s, s.t)
        // staleFix is always false here, so only the speeds in the window drive the decision.
        val target = RideZoom.nextTier(i, window, false)
        // Only changes are recorded: for example, 80 km/h followed by 5 km/h from start 3 yields
        // indices [3, 0], printed "1000→100".
        if (target != i) {
            i = target
            idx += i
        }
    }
    return idx.joinToString("→") { RideZoom.SCALE_M[it].toString() }
}

/**
 * The whole list is the window, with no trimming, and one decision is made. rideZoomRun(t0, 4,
 * 15.0) gives samples at 0, 1000, 2000 and 3000 ms, spanning 3 s, and is expected to reach "200".
 * Three samples plus one at 2900 ms span only 2.9 s and stay "100".
 */
private fun rideZoomTier(current: Int, runKmh: List<ZoomSample>, staleFix: Boolean = false): String =
    RideZoom.SCALE_M[RideZoom.nextTier(current, runKmh, staleFix)].toString()

/**
 * 按秒逐帧喂 RideZoom:positions 里有的秒算来了一帧(值是 km/h)。
 * gapFed 为 true 时没帧的秒也照喂 0,否则交给 RideZoom.offer。返回经过的档位。
 */
private fun rideZoomRollFrames(
    t0: Long,
    positions: Map<Int, Double>,
    step: IntRange,
    startIdx: Int,
    gapFed: Boolean = false,
): String {
    val idx = ArrayList<Int>()
    var i = startIdx
    idx += i
    var window = emptyList<ZoomSample>()
    // Latest second that had a frame; null until the first frame, and unchanged through seconds
    // with no frame.
    var last: Int? = null
    for (second in step) {
        if (second in positions) last = second
        val tMs = t0 + second * 1000L
        // 距最近一帧的秒数,还没帧时为 null
        val age = last?.let { (second - it).toDouble() }
        // With no frame yet the speed is 0. Otherwise the stored km/h is divided by 3.6 into m/s
        // and passed with the age to RideLive.displaySpeedKmh; last is non-null in this branch,
        // which the !! relies on.
        val spd = if (age == null) 0.0
            else RideLive.displaySpeedKmh(age, positions.getValue(last!!) / 3.6).toDouble()
        // With gapFed every second appends a sample; otherwise RideZoom.offer receives the age and
        // decides what enters the window. The two tunnel checks compare exactly these two paths.
        window = if (gapFed) RideZoom.trimmed(window + ZoomSample(tMs, spd), tMs)
            else RideZoom.offer(window, tMs, age, spd)
        // 还没帧或帧龄 ≥ 8 秒算 staleFix
        val staleFix = age == null || age >= 8.0
        // In the tunnel map the last frame is at second 9, so seconds 17 to 29 have an age of 8 or
        // more and count as staleFix. At second 30 frames resume and the age drops back to 0.
        val target = RideZoom.nextTier(i, window, staleFix)
        if (target != i) {
            i = target
            idx += i
        }
    }
    return idx.joinToString("→") { RideZoom.SCALE_M[it].toString() }
}

/**
 * Builds one sample per second and asks smoothedAt for the value at the newest index, truncated to
 * Int. For [0,0,0,70,70,70] the sorted middle pair is 0 and 70, and the check expects the lower
 * value, 0.
 */
private fun rideZoomMedian(t0: Long, vararg kmh: Double): String =
    RideZoom.smoothedAt(kmh.mapIndexed { i, v -> ZoomSample(t0 + i * 1000L, v) }, kmh.size - 1)
        .toInt().toString()

/**
 * The id is zero-padded through "selftest-%02d", so i = 3 gives "selftest-03". The name embeds i,
 * and the Long argument grows by 60,000 ms per index; of the remaining fields only 1000 + i
 * varies.
 */
internal fun demoTrack(i: Int) = RecordedTrack(Fmt.num("selftest-%02d", i), "自检 #$i", 1_700_000_000_000L + i * 60_000L, 1000 + i, 600, 60, 30, 10, "p2p")
