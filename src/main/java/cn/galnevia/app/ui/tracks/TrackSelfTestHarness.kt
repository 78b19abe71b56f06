package cn.galnevia.app.ui.tracks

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
        // Null means the checks are still running. An empty list instead shows PASS 0/0.
        if (results == null) {
            Text("跑着…", fontSize = 15.sp, color = AppColors.sub)
        } else {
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
                        // A passing row shows only the actual value. A failing row shows both the
                        // expected and the actual value.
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
    val mLat = 110_540.0
    // Metres per degree of longitude shrink with cos(latitude). At 30.23° that is about 111,320 ×
    // 0.864 ≈ 96,180 m.
    val mLon = 111_320.0 * cos(PI * lat0 / 180.0)
    return (0 until n).map { i ->
        val a = 2 * PI * i / n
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
        // The point's own time is passed instead of the wall clock, so runs give the same results
        // every time.
        val o = offer(p, 10.0, p.t)
        if (o is TrackSampler.Outcome.Take) {
            // One offer can release several points. They are kept in order, and any other outcome
            // is dropped.
            taken.addAll(o.points)
        }
    }
    return taken
}

/** 沿经度方向的直线：n 点等距分布在 lenM 长度上。 */
internal fun line(lat0: Double, lon0: Double, lenM: Double, n: Int): List<TrackPoint> {
    val mLon = 111_320.0 * cos(PI * lat0 / 180.0)
    // n must be at least 2, and the last point lands exactly lenM from the first.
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
    // With distM = 100, dLat ≈ 0.000905°. Only latitude changes, so the distance does not depend
    // on longitude scaling.
    val dLat = distM / 110_540.0
    // dtS is in seconds and t is in milliseconds, hence the factor of 1000.
    val b = TrackPoint(30.23 + dLat, 119.72, Double.NaN, t0 + 1000 * dtS, speedB, mockedB)
    return listOf(a, b)
}
