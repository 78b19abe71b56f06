/*
 * Renders first-ride memorial screens from fixed local demo data, with a seed string choosing the
 * state shown. One lazily decoded route detail and two evidence points are shared by every
 * harness. Each harness builds its FirstRideClaimModel inside remember keyed on the seed, so a new
 * seed rebuilds the model. The arrival harness maps the seed through stagedPhase into
 * ArrivalSummaryScreen, while the win and resume harnesses draw a background Box under a
 * celebration or resume layer.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.FirstRide
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.share.ShareCardFontLock
import cn.galnevia.app.ui.theme.AppColors

/**
 * 首骑纪念的演示 Harness:用固定的演示数据直落各个首骑状态。
 */

// 演示数据,不碰网络。
private val demoDetail: RouteDetail by lazy {
    // Decoded once, on first use; a decode failure would throw then. The segment distances add up
    // to the total (64000 + 64400 = 128400), as do the durations (5400 + 5400 = 10800). Segment 0
    // ends at the point where segment 1 begins.
    Api.json.decodeFromString(
        RouteDetail.serializer(),
        """{"id":"r_demo","title":"太湖源 · 指南村","travelMode":"moto","distanceM":128400,"durationS":10800,"difficulty":"medium","tags":[],"regionName":"杭州市 · 临安区","replicateCount":3,"checkinCount":1,"authorName":"a","segments":[{"seq":0,"roadClass":"national","distanceM":64000,"durationS":5400,"polyline":"119.600,30.200;119.640,30.230;119.660,30.270;119.700,30.290;119.720,30.320"},{"seq":1,"roadClass":"expressway","distanceM":64400,"durationS":5400,"polyline":"119.720,30.320;119.760,30.330;119.800,30.350;119.780,30.300;119.740,30.250;119.660,30.210"}]}""",
    )
}
/**
 * Both points match coordinates in the demo polyline, and their timestamps are 7,200,000 ms (two
 * hours) apart.
 */
private val demoEvidence = listOf(
    TrackPoint(30.2000, 119.6000, Double.NaN, 1_760_900_000_000, -1.0),
    TrackPoint(30.3500, 119.8000, Double.NaN, 1_760_907_200_000, -1.0),
)

/**
 * Only canShowName changes with the argument; every other field is fixed.
 */
private fun wonRide(ask: Boolean) = FirstRide(
    claimed = true, name = "一位骑手", date = "2026-10-20",
    mine = true, canShowName = ask,
    line = "首骑 · 一位骑手 · 2026年10月20日",
)

@Composable
fun FirstRideArrivalHarness(seed: String) {
    // 未知 seed 不挂首骑模型。
    val model = remember(seed) {
        // When stagedPhase returns null, let also yields null, so the screen gets no first-ride
        // model. debugLoggedIn is false only for "signedout".
        stagedPhase(seed)?.let { ph ->
            FirstRideClaimModel("r_demo", demoEvidence, ph, demoDetail,
                debugLoggedIn = seed != "signedout").also {
                // "wincelebrate" and "winask" both begin in the same Won phase and differ only in
                // the ask flag passed here.
                if (seed == "wincelebrate") it.debugCelebrate(wonRide(false))
                if (seed == "winask") it.debugCelebrate(wonRide(true))
            }
        }
    }
    // These arrival figures are separate from the demo route's own totals.
    ArrivalSummaryScreen(destName = "太湖源风景区", arrived = true, simulate = false,
        distanceM = 12_400, durationS = 2_460, sourceRouteId = "r_demo", sourceRouteTitle = "太湖源 · 指南村",
        firstRide = model, savedTrack = null, recordPoints = demoEvidence,
        onContinue = {}, onGoLogin = {}, cap = null, tripId = null, ownsTrip = false)
}

/** 冷启动直落庆祝层。 */
@Composable
fun FirstRideWinHarness(seed: String) {
    // Every seed except "noask" sets canShowName to true.
    val ask = seed != "noask"
    val model = remember(seed) {
        FirstRideClaimModel("r_demo", demoEvidence, FirstRideClaimPhase.Won(wonRide(ask)),
            demoDetail)
    }
    // The Box is composed first, so the celebration draws on top of it.
    Box(Modifier.fillMaxSize().background(AppColors.bg))
    FirstRideCelebration(model, wonRide(ask), "太湖源 · 指南村", onDone = {})
}

/** 冷启动直落分享卡(锁定分享卡字体)。 */
@Composable
fun FirstRideShareHarness() {
    Box(Modifier.fillMaxSize().background(AppColors.bg),
        contentAlignment = Alignment.Center) {
        ShareCardFontLock { FirstRideShareHost(onClose = {}) }
    }
}

/** 冷启动直落恢复层。 */
@Composable
fun FirstRideResumeHarness(seed: String) {
    val model = remember(seed) {
        // Unknown seeds fall back to Expired here, whereas stagedPhase returns null for them.
        // start() runs inside remember, so it runs once per seed, and before debugCelebrate.
        FirstRideClaimModel("r_demo", demoEvidence, when (seed) {
            "won" -> FirstRideClaimPhase.Won(wonRide(true))
            "taken" -> FirstRideClaimPhase.Taken(
                "这条路已经有首骑了", "首骑 · 老王 · 2026年10月18日")
            "claiming" -> FirstRideClaimPhase.Claiming
            "network" -> FirstRideClaimPhase.NetworkFailed
            else -> FirstRideClaimPhase.Expired
        }, demoDetail,
            routeTitle = "太湖源 · 指南村").also { it.start() }
            .also { if (seed == "won") it.debugCelebrate(wonRide(true)) }
    }
    Box(Modifier.fillMaxSize().background(AppColors.bg))
    FirstRideResumeLayer(model, onClose = {})
}

/**
 * "rejected" and "norep" both map to Rejected, each with its own message.
 */
private fun stagedPhase(s: String) = when (s) {
    "ready" -> FirstRideClaimPhase.Ready
    "won", "wincelebrate", "winask" -> FirstRideClaimPhase.Won(wonRide(false))
    "taken" -> FirstRideClaimPhase.Taken(
        "这条路已经有首骑了", "首骑 · 老王 · 2026年10月18日")
    "rejected" -> FirstRideClaimPhase.Rejected("这一趟只骑了这条路的 62%,骑满 80% 才算骑完")
    "norep" -> FirstRideClaimPhase.Rejected("没找到这一趟的复刻记录:首骑只认从这条路线发起的复刻导航")
    "expired" -> FirstRideClaimPhase.Expired
    "network" -> FirstRideClaimPhase.NetworkFailed
    "limited" -> FirstRideClaimPhase.Limited("今天申领次数已用完,明天再来")
    "claiming" -> FirstRideClaimPhase.Claiming
    "signedout" -> FirstRideClaimPhase.SignedOutRide
    else -> null
}
