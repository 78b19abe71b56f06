/*
 * Builds fixed-data Compose screens that exercise the elevation profile, the ride screen and the
 * share card without a live recording. ElevationHarness picks a branch from its state string. The
 * branches are the self-check list, the track detail view, or TrackRecordContent fed from
 * ElevationFixture point streams and strips. ShareOptInHarness renders the share content for the
 * fixture track. The self-check screen runs ElevationSelfCheck once, writes each result under the
 * ELEV-SELFCHECK tag, then shows the same rows on screen. Every figure shown is either a literal
 * or computed by TrackMath from fixture points.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.share.RideCardShareContent
import cn.galnevia.app.ui.share.ShareLink
import cn.galnevia.app.ui.share.linkTitle
import cn.galnevia.app.ui.share.savedCardData
import cn.galnevia.app.ui.theme.AppColors

/**
 * 算法自检页：结果上屏并写入 logcat "ELEV-SELFCHECK"。
 */
@Composable
private fun ElevationSelfCheckScreen() {
    // 仅首次组合时运行自检并打日志
    val rows = remember {
        // remember has no keys, so recomposition reuses this list. The summary below is recomputed
        // from it on each recomposition but is only logged here.
        val out = ElevationSelfCheck.run()
        out.forEach { r ->
            android.util.Log.i(
                "ELEV-SELFCHECK",
                "${if (r.ok) "PASS" else "FAIL"} ${r.name} ${r.detail}",
            )
        }
        // The summary lands in logcat after every per-row line has been written.
        android.util.Log.i("ELEV-SELFCHECK", ElevationSelfCheck.summary(out))
        out
    }
    Column(
        Modifier.fillMaxSize().background(AppColors.bg)
            .verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("海拔曲线 · 算法自检", color = AppColors.ink, style = WtType.title)
        // The headline turns danger-coloured as soon as one row fails. With no rows at all, any()
        // is false and it stays brand-coloured.
        Text(
            ElevationSelfCheck.summary(rows),
            color = if (rows.any { !it.ok }) AppColors.danger else AppColors.brand,
            style = WtType.title.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(vertical = 8.dp),
        )
        // Each result becomes one row: a bold PASS or FAIL label, then the name and detail
        // separated by two spaces.
        rows.forEach { r ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    if (r.ok) "PASS" else "FAIL",
                    color = if (r.ok) AppColors.brand else AppColors.danger,
                    style = WtType.caption.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(end = 8.dp),
                )
                Text(
                    "${r.name}  ${r.detail}",
                    color = AppColors.ink,
                    style = WtType.caption,
                )
            }
        }
    }
}

/**
 * 验证载荷，按 [state] 选择：
 *  "selfcheck" 算法自检 | "detail" 轨迹回放 | "finish" 结束页 |
 *  "ride" / "ride-baro" / "ride-weak" 行驶视口（分别配预置海拔 strip）。
 * 其余值不渲染任何内容。
 */
@Composable
fun ElevationHarness(state: String) {
    // Shared by the detail, ride and finish branches. The ride-baro branch swaps it for the
    // barometer stream.
    val fixturePoints = ElevationFixture.points
    when (state) {
        "selfcheck" -> {
            ElevationSelfCheckScreen()
        }
        "detail" -> {
            TrackDetailContent(
                track = ElevationFixture.track,
                points = fixturePoints,
            )
        }
        "ride-baro", "ride-weak", "ride" -> {
            // ride-baro 用气压计点流；ride-weak 截取较短的点流且不显示实时海拔
            val drivePoints = when (state) {
                "ride-baro" -> ElevationFixture.baroPoints
                else -> fixturePoints
            }.subList(0, if (state == "ride-weak") 1300 else 1600)
            // Strip choice: "ride" gets ridingStrip, "ride-baro" gets baroStrip, and "ride-weak"
            // falls through to weakStrip.
            val rs = when (state) {
                "ride" -> ElevationFixture.ridingStrip
                "ride-baro" -> ElevationFixture.baroStrip
                else -> ElevationFixture.weakStrip
            }
            // The prefix taken above needs at least 1600 points in the chosen stream, or 1300 for
            // ride-weak, else subList throws. Distance is measured over that prefix only, not over
            // the whole fixture.
            val distM = TrackMath.distanceM(drivePoints)
            // Trace for "ride-baro": the first 1600 barometer points give distance, the last
            // point's alt, and ascent computed with ElevSource.BARO. For "ride-weak", altitude is
            // NaN and ascent uses GPS over 1300 points. Elapsed time and both speeds are literals,
            // not derived from the points.
            TrackRecordContent(
                recording = true,
                perm = TrackPerm.GRANTED,
                error = null,
                notificationsOff = false,
                waitingFix = false,
                distM = distM,
                elapsedSec = 743,
                speedKmh = 42,
                maxSpeedKmh = 68,
                altM = if (state != "ride-weak") drivePoints.last().alt else Double.NaN,
                elevGainM = TrackMath.ascentM(
                    drivePoints,
                    if (state == "ride-baro") ElevSource.BARO else ElevSource.GPS,
                ),
                profile = rs,
                zoomTier = 1,
                profileTrimmed = { drivePoints },
                pointsVersion = 1,
                onClose = {},
            )
        }
        "finish" -> {
            // 结束确认页：统计值全部由固定点流计算
            TrackRecordContent(
                recording = false,
                perm = TrackPerm.GRANTED,
                error = null,
                notificationsOff = false,
                waitingFix = false,
                distM = TrackMath.distanceM(fixturePoints),
                elapsedSec = TrackMath.durationS(fixturePoints),
                speedKmh = 0,
                maxSpeedKmh = TrackMath.maxSpeedKmh(fixturePoints),
                elevGainM = TrackMath.ascentM(fixturePoints),
                profileTrimmed = { fixturePoints },
                pointsVersion = 1,
                finished = true,
                onClose = {},
            )
        }
        else -> {}
    }
}

/**
 * 分享卡验证：[showNavOptIn] 控制"露导航"开关，[hideLocation] 为真时卡片数据去掉对应字段。
 */
@Composable
fun ShareOptInHarness(showNavOptIn: Boolean, hideLocation: Boolean) {
    val src = ElevationFixture.points
    val base = savedCardData(ElevationFixture.track, src)
    // copy leaves base untouched. With hideLocation true, only the elevation field of the card is
    // nulled, and everything else still comes from savedCardData.
    val card = if (hideLocation) base.copy(elevation = null) else base
    Column(Modifier.fillMaxSize().background(AppColors.bg), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title is computed from the possibly modified card, not from base.
        val url = ShareLink.landing(linkTitle(card))
        // onDone does nothing, so completing the share content leaves this screen unchanged.
        RideCardShareContent(
            data = card,
            link = url,
            onDone = { },
            showSheet = true,
        )
    }
}
