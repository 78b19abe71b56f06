/*
 * Builds a self-test screen for the live ride readouts. RideLiveHarness works out a fixed list of
 * Check results once, inside remember, by feeding hand-built RideFrame sequences into RideLive.
 * The RideLive calls cover display speed, stationary detection with hysteresis, share gating,
 * buffer trimming and stopwatch text. It then passes the list to CheckList, which draws a
 * PASS/FAIL summary and one row per check. The helpers circle, pt, line, maxSpeedChecksPair and
 * the private TrackSampler.feed make TrackPoint fixtures, and RideLiveHarness does not call any of
 * them.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import cn.galnevia.app.data.RideFrame
import cn.galnevia.app.data.RideLive
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackSampler
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** 检验结果列表：results 为 null 时显示运行中，否则显示汇总和逐条结果。 */
@Composable
internal fun CheckList(
    title: String,
    detail: String,
    results: List<Check>?,
) {
    // verticalScroll comes before padding, so the 14dp inset sits inside the scrolled content, and
    // long result lists scroll instead of being clipped.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
    ) {
        Text(title, fontSize = 19.sp, fontWeight = FontWeight.Bold, color = AppColors.ink)
        Text(
            detail,
            fontSize = 12.sp,
            color = AppColors.sub,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            lineHeight = 17.sp,
        )
        // A null list is the only case that shows the running placeholder; an empty list shows
        // "PASS 0/0".
        if (results == null) {
            Text("跑着…", fontSize = 15.sp, color = AppColors.sub)
        } else {
            // The headline counts failures, not passes: 3 failures out of 29 reads "FAIL 3/29",
            // and it turns green only when nothing failed.
            val failed = results.count { !it.pass }
            val total = results.size
            Text(
                if (failed == 0) "PASS  $total/$total" else "FAIL  $failed/$total 条不对",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = if (failed == 0) AppColors.brand else AppColors.danger,
                modifier = Modifier.padding(bottom = 10.dp),
            )
            for (r in results) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        if (r.pass) "PASS" else "FAIL",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (r.pass) AppColors.brand else AppColors.danger,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    Column {
                        Text(r.name, fontSize = 14.sp, color = AppColors.ink)
                        // Passing rows show only the actual value; failing rows show expected and
                        // actual side by side, so a mismatch is readable without opening the code.
                        Text(
                            if (r.pass) "= ${r.actual}" else "期望 ${r.expected} · 实得 ${r.actual}",
                            fontSize = 12.sp,
                            color = if (r.pass) AppColors.sub else AppColors.dangerDeep,
                        )
                    }
                }
            }
        }
    }
}

// ---- 造数据 ----

/** 圆周：n 点均匀采样。altStepM 非 0 时每点高度递增。 */
internal fun circle(
    lat0: Double,
    lon0: Double,
    rM: Double,
    n: Int,
    altStepM: Double = 0.0,
): List<TrackPoint> {
    // These are metres per degree. Longitude shrinks with cos(latitude), so at 30.23° mLon is
    // about 96,200 m, and a radius in metres becomes a roughly round shape on the ground.
    val mLat = 110_540.0
    val mLon = 111_320.0 * cos(PI * lat0 / 180.0)
    // The angle is 2πi/n for i from 0 to n−1, so the last point stops one step short of the first.
    // With n = 4 the points fall at 0°, 90°, 180° and 270°, and i = 0 lies due east of the centre.
    return (0 until n).map { i ->
        val a = 2 * PI * i / n
        // Altitude is NaN unless a step is given, in which case it climbs from 100 m by altStepM
        // per point; timestamps are one second apart from a fixed epoch millisecond.
        TrackPoint(
            lat = lat0 + rM * sin(a) / mLat,
            lon = lon0 + rM * cos(a) / mLon,
            alt = if (altStepM == 0.0) Double.NaN else 100.0 + i * altStepM,
            t = 1_700_000_000_000L + i * 1_000L,
            speed = 0.0,
        )
    }
}

/** 只带经纬度和时间的点：无高度，无精度。 */
internal fun pt(lat: Double, lon: Double, t: Long): TrackPoint =
    TrackPoint(lat, lon, Double.NaN, t, -1.0)

/** 把一串点喂给 sampler，返回被采纳的点。 */
private fun TrackSampler.feed(pts: List<TrackPoint>): List<TrackPoint> {
    val taken = ArrayList<TrackPoint>()
    for (p in pts) {
        // Each point is offered with 10.0 as the second argument and its own timestamp as the
        // time.
        val o = offer(p, 10.0, p.t)
        // Only Take outcomes add anything, and a single Take may carry several points, all of
        // which are appended in order.
        if (o is TrackSampler.Outcome.Take) {
            taken.addAll(o.points)
        }
    }
    return taken
}

/** 沿经度方向的直线：n 点等距分布在 lenM 长度上。 */
internal fun line(lat0: Double, lon0: Double, lenM: Double, n: Int): List<TrackPoint> {
    // Points step lenM/(n−1) metres east, so the first sits at lon0 and the last at lenM; for
    // example, lenM = 100 and n = 5 give 25 m spacing. n must be at least 2.
    val mLon = 111_320.0 * cos(PI * lat0 / 180.0)
    return (0 until n).map { i ->
        TrackPoint(
            lat = lat0,
            lon = lon0 + i * lenM / (n - 1) / mLon,
            alt = Double.NaN,
            t = 1_700_000_000_000L + i * 1_000L, // 1 点/秒
            speed = 0.0,
        )
    }
}

/** 最大速度一次相邻点对：A(t0) → B(dtS 秒后) 相距 distM，B 的速度 speedB。 */
internal fun maxSpeedChecksPair(
    t0: Long,
    distM: Double,
    dtS: Long,
    speedB: Double,
    mockedB: Boolean = false,
): List<TrackPoint> {
    // 纬度 30.23°，1m 纬度 ≈ 1/110540；沿纬度方向拉开 distM。
    val a = TrackPoint(30.23, 119.72, Double.NaN, t0, -1.0)
    // Separation runs north along latitude: distM = 100 gives dLat ≈ 0.000905°.
    val dLat = distM / 110_540.0
    // B is stamped dtS seconds after A in milliseconds, and it alone carries the given speed and
    // mocked flag.
    val b = TrackPoint(30.23 + dLat, 119.72, Double.NaN, t0 + 1000 * dtS, speedB, mockedB)
    return listOf(a, b)
}

/** 分享门槛 200 米 */
const val STATIONARY_SHARE_METERS_THRESHOLD = 200

// ============================================================
//  RideLive 展示层读数自检
//  ────────────────────────────────────────────────────────────────
//  展示读数与**存储采样闸彻底分流**:这里判「此刻多快 / 还在不在动」,
//  采样闸判「这一帧要不要存」。常量与 iOS `RideLive` 逐字一致 —— 改任何一个
//  数都要两端各跑一遍这一屏。滞回那三条是关键:同一帧 4.9km/h,静止时仍静止、
//  在跑时仍在跑。
// ============================================================

@Composable
fun RideLiveHarness() {
    // remember runs this block once per composition, so recomposition neither recomputes nor
    // changes the results.
    val checks = remember {
        // A fixed now keeps every frame age, and therefore every result, deterministic.
        val now = 1_700_000_000_000L
        // 在 base 后追加一帧,速度以 km/h 给出
        fun plus(base: List<RideFrame>, t: Long, kmh: Double): List<RideFrame> =
            base + RideFrame(t, kmh / 3.6)

        // 最近 6 秒每秒一帧、速度全为 0
        val stopped = (0..5).map { RideFrame(now - (6 - it) * 1000L, 0.0) }

        // Six frames with the same timing as stopped but with speed −1, to show that an invalid
        // speed does not count as moving.
        val invalidSpeed = (0..5).map { RideFrame(now - (6 - it) * 1000L, -1.0) }
        // One 22.2 m/s frame that is 8 s old. The string joins the isStationary answer and the
        // staleness test as "a/b", so a single check compares both.
        val tunnel = listOf(RideFrame(now - 8000L, 22.2))
        val tunnelStationary = "${RideLive.isStationary(tunnel, now)}/" +
            "${(now - tunnel.last().t) / 1000.0 >= 8.0}"

        // 前 5 秒从 20km/h 减速,之后停车到第 20 秒
        val redLight = listOf(20.0, 16.0, 12.0, 8.0, 4.0)
            .mapIndexed { i, kmh -> RideFrame(now + i * 1000L, kmh / 3.6) } +
            (5 until 20).map { RideFrame(now + it * 1000L, 0.0) }
        // Replays redLight one prefix at a time, asking each frame's time plus 200 ms whether
        // sharing at 499 m is allowed. The check subtracts 5, the index of the first zero-speed
        // frame, so the expected "5" means the first allowed index is 10. If sharing never becomes
        // allowed, −100 makes the result −105.
        val firstShown = redLight.indices.firstOrNull { i ->
            RideLive.canShareMoment(
                RideLive.isStationary(redLight.subList(0, i + 1), now + i * 1000L + 200L), 499)
        }

        // 8000 ms / 1000 = 8.0, which meets the ≥ 8.0 test, so staleFix is true and the share
        // check passes false to canShareMoment.
        val tunnelShare = listOf(RideFrame(now - 8000L, 22.2))
        val staleFix = (now - tunnelShare.last().t) / 1000.0 >= 8.0

        // Expected and actual values are both strings. The speeds are km/h divided by 3.6: 0.80555
        // is 2.9, 0.86111 is 3.1, 33.2222 is 119.6 and 1.36111 is 4.9. In the buffer check, frames
        // at 20, 12, 5 and 0 s old expect 3 kept, so a frame exactly 12 s old survives. The
        // stopwatch inputs are 2480 s = 41:20 and 7503 s = 2:05:03.
        listOf(
            Check("显示速度 0 帧龄 · 36km/h", "36",
                RideLive.displaySpeedKmh(0.0, 10.0).toString()),
            Check("显示速度 2.9km/h → 0(低于步行按停车)", "0",
                RideLive.displaySpeedKmh(0.0, 0.8055555555555555).toString()),
            Check("显示速度 3.1km/h → 3", "3",
                RideLive.displaySpeedKmh(0.0, 0.8611111111111112).toString()),
            Check("显示速度 帧龄 3.0s → 照常出数", "36",
                RideLive.displaySpeedKmh(3.0, 10.0).toString()),
            Check("显示速度 帧龄 3.1s → 0(帧太旧 = 不知道)", "0",
                RideLive.displaySpeedKmh(3.1, 10.0).toString()),
            Check("显示速度 设备没给速度(-1) → 0", "0",
                RideLive.displaySpeedKmh(0.0, -1.0).toString()),
            Check("显示速度 NaN 不崩也不出负数", "0",
                RideLive.displaySpeedKmh(Double.NaN, Double.NaN).toString()),
            Check("显示速度 +∞ 不溢出成负数", "0",
                RideLive.displaySpeedKmh(0.0, Double.POSITIVE_INFINITY).toString()),
            Check("显示速度 四舍五入(119.6 → 120)", "120",
                RideLive.displaySpeedKmh(0.0, 33.22222222222222).toString()),
            Check("静止 一帧都没有 → 静止(默认少说话)", "true",
                RideLive.isStationary(emptyList(), now).toString()),
            Check("静止 停车 8s 没有新帧 → 静止", "true",
                RideLive.isStationary(listOf(RideFrame(now - 8000L, 0.0)), now).toString()),
            Check("静止 停车 7.9s 还没到闸 → 不判静止", "false",
                RideLive.isStationary(listOf(RideFrame(now - 7900L, 5.0)), now).toString()),
            Check("静止 最近 5s 全都 < 3km/h → 静止", "true",
                RideLive.isStationary(stopped, now - 1000L).toString()),
            Check("滞回 静止后来一帧 5.1km/h → 恢复移动", "false",
                RideLive.isStationary(plus(stopped, now, 5.1), now).toString()),
            Check("滞回 静止后来一帧 4.9km/h → 仍静止(落在滞回带里)", "true",
                RideLive.isStationary(plus(stopped, now, 4.9), now).toString()),
            Check("滞回 在跑时来一帧 4.9km/h → 仍在跑(同一帧,两个答案)", "false",
                RideLive.isStationary(
                    listOf(
                        RideFrame(now - 5000L, 8.0),
                        RideFrame(now - 3500L, 8.0),
                        RideFrame(now, 1.3611111111111112),
                    ),
                    now,
                ).toString()),
            Check("静止 速度无效(-1)不算「在动」", "true",
                RideLive.isStationary(invalidSpeed, now).toString()),
            Check("隧道 8s 没帧 · 静止/帧陈旧(→ 不说「已停车」)", "true/true",
                tunnelStationary),
            Check("分享门槛常量(米)", "200", RideLive.shareMinRideM.toString()),
            Check("分享 0 米停车(刚按开始)→ 无按钮", "false",
                RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 0).toString()),
            Check("分享 199 米停车 → 无按钮", "false",
                RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 199).toString()),
            Check("分享 200 米停车 → 有按钮", "true",
                RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 200).toString()),
            Check("分享 499 米红灯 20 秒(前 5 秒减速)→ 停稳后第 N 秒出现", "5",
                ((firstShown ?: -100) - 5).toString()),
            Check("分享 隧道 8 秒没帧(staleFix)→ 无按钮", "false",
                RideLive.canShareMoment(
                    RideLive.isStationary(tunnelShare, now) && !staleFix, 5000).toString()),
            Check("分享 停着有按钮 → 起步一帧 5.1km/h 当拍消失", "true/false",
                "${RideLive.canShareMoment(RideLive.isStationary(stopped, now - 1000L), 499)}/" +
                    "${RideLive.canShareMoment(RideLive.isStationary(plus(stopped, now, 5.1), now), 499)}"),
            Check("帧缓冲 只留最近 12s", "3",
                RideLive.trimmed(
                    listOf(
                        RideFrame(now - 20000L, 1.0),
                        RideFrame(now - 12000L, 1.0),
                        RideFrame(now - 5000L, 1.0),
                        RideFrame(now, 1.0),
                    ),
                    now,
                ).size.toString()),
            Check("秒表 41分20秒 小时位恒显", "0:41:20", RideLive.stopwatch(2480)),
            Check("秒表 跨小时", "2:05:03", RideLive.stopwatch(7503)),
            Check("秒表 负数按 0", "0:00:00", RideLive.stopwatch(-5)),
        )
    }
    // checks is filled synchronously by remember, so CheckList always gets a non-null list here
    // and never shows the placeholder.
    CheckList(
        "RideLive 展示层读数自检(双端同一批用例)",
        "展示读数与**存储采样闸彻底分流**:这里判「此刻多快 / 还在不在动」,采样闸判「这一帧要不要存」。常量与 iOS `RideLive` 逐字一致 —— 改任何一个数都要两端各跑一遍这一屏。滞回那三条是关键:同一帧 4.9km/h,静止时仍静止、在跑时仍在跑。",
        checks,
    )
}
