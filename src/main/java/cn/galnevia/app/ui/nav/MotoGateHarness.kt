/*
 * Provides two debug screens for the motorcycle compliance gate. MotoGateStoreSelfTest runs
 * runGateStoreSelfTest once and lists its (passed, label) pairs under a pass tally. The runner
 * drives the shared MotoGateStore singleton through a scripted order of releases, calibrations and
 * confirms, and many checks depend on state left by earlier steps. It also checks request and
 * response serialization, sheet copy, SessionGate flags and failure classification, then purges
 * the store and restores its raw limits in a finally block. MotoGateHarness turns a name into a
 * hand-built GateVerdict shown through MotoGatePromptHost, except the two usage names, which
 * render SegmentReviewScreen through UsageHarness.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Moped
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.AppConfigDto
import cn.galnevia.app.data.GateBucketUsage
import cn.galnevia.app.data.GatePt
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.MemberBenefitsCopy
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.MotoGate
import cn.galnevia.app.data.MotoGateReqBody
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavSegReqBody
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.RallyPingBody
import cn.galnevia.app.data.ReferralInstallBody
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.classifyFailure
import cn.galnevia.app.ui.theme.AppColors

import java.io.IOException
import java.net.SocketTimeoutException
import java.time.LocalDate

import kotlinx.coroutines.runBlocking

import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Response

/**
 * 摩托合规闸门 debug 夹具:
 * 1. MotoGateHarness(name) — 按名称渲染闸门覆层,"gateusage*" 渲染带用量的候选路线页
 * 2. MotoGateStoreSelfTest() — 跑完 MotoGateStore 判定、请求体与解码断言,逐条列出结果
 */

// ---- MotoGateStore 判定自测 ----
@Composable
fun MotoGateStoreSelfTest() {
    // remember has no keys, so the whole self-test runs once while this composable stays in
    // composition. It runs synchronously inside composition, including the runBlocking confirm
    // calls, so the list appears only after every case has finished.
    val cases = remember { runGateStoreSelfTest() }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            // The tally is teal only when every case passed, for example 80 / 80. A single
            // failure, such as 79 / 80, turns the header to the danger colour.
            val passed = cases.count { it.first }
            Text(
                text = "门闸判定自测 $passed / ${cases.size} 过",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = if (passed == cases.size) AppColors.teal else AppColors.danger,
            )
        }
        // One row per recorded case, in the order check() was called, so the shown number i + 1
        // matches the position of that check in the script.
        items(cases.size) { i ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The glyph and its colour both come from the Boolean in first. The label text is
                // taken from second.
                Text(
                    text = if (cases[i].first) "✓" else "✗",
                    fontSize = 12.sp,
                    color = if (cases[i].first) AppColors.teal else AppColors.danger,
                )
                Text(text = "${i + 1}. ${cases[i].second}", fontSize = 12.sp, color = AppColors.ink)
            }
        }
    }
}

/**
 * Returns the cases in execution order as (ok, name) pairs. The Boolean comes first so the screen
 * can count passes with it.first.
 */
private fun runGateStoreSelfTest(): List<Pair<Boolean, String>> {
    val results = ArrayList<Pair<Boolean, String>>()
    // check only records a result and never throws, so a failed expectation does not stop the
    // cases after it. The pair is stored as ok to name, which reverses the parameter order.
    fun check(name: String, ok: Boolean) {
        results.add(ok to name)
    }
    fun pt(lat: Double, lon: Double) = GatePt(lat, lon)
    // Yields the button label only when the secondary action is an Upgrade. Appeal or null both
    // give null, so a comparison against an expected string fails instead of crashing.
    fun label(v: GateVerdict): String? =
        (MotoGateCopy.secondary(v) as? MotoGateCopy.Secondary.Upgrade)?.label

    // today comes from the store itself, so every calibratedDay below uses the same day string
    // that the store compares against. Parsing it with LocalDate.parse requires an ISO-8601 date.
    // Subtracting one day gives the value used to test the per-day reset.
    val today = MotoGateStore.today()
    val yesterday = LocalDate.parse(today).minusDays(1).toString()
    // These points are reused across cases, so two calls with the same destination are meant to
    // land on the same trip key.
    val home = pt(30.2741, 120.1551)
    val work = pt(30.2075, 120.3012)
    val spotA = pt(30.3, 120.0)
    val spotB = pt(30.4, 120.1)
    val spotC = pt(30.45, 120.15)
    val spotD = pt(30.5, 120.2)
    // store is the singleton object itself, so every call below changes the app's real gate state.
    // Only the purge and the raw-limit restore in the finally block undo it.
    val store = MotoGateStore
    // 模拟断网:确认请求一律失败
    val offline: suspend (MotoGateReqBody) -> Response<MotoGate> = { throw IOException("夹具:断网") }

    // Wraps confirmAs in runBlocking so each check reads a finished ConfirmResult. paidNow
    // defaults to MembershipStore.isPaid(), read again on every call, and send defaults to the
    // offline lambda. The three zero delays match the timeout case, which expects exactly three
    // send attempts.
    fun confirmWith(
        owner: String,
        t: MotoGateStore.TripConfirm,
        paidNow: Boolean = MembershipStore.isPaid(),
        send: suspend (MotoGateReqBody) -> Response<MotoGate> = offline,
    ): MotoGateStore.ConfirmResult = runBlocking {
        // 重试间隔全 0,不真等
        store.confirmAs(owner, t, paidNow, listOf(0L, 0L, 0L), send) { }
    }

    // 放行后即开始导航,确认走断网
    fun releaseAndRide(owner: String, from: GatePt, to: GatePt): GateVerdict {
        // Releases with no via points, then confirms any issued token through the offline send. A
        // ridden trip is therefore expected to end up in the makeup queue.
        val v = store.releaseAs(owner, from, to, emptyList())
        v.confirm?.let { confirmWith(owner, it) }
        return v
    }

    // 夹具隔离:记下真实额度键,跑完复原
    val saved = store.rawLimits()
    // Clears all local gate state so the first release below starts with no history for this
    // owner.
    store.purgeAll()
    try {
        // limit follows membership at run time, and later expectations scale with it. With limit 2
        // the quota-filling loop runs zero times; with a larger limit it rides limit − 2 more
        // trips.
        val limit = if (MembershipStore.isPaid()) store.paidLimit else store.freeLimit

        // First release with empty state: expects moto, source RELEASED and a confirm token.
        val first = store.releaseAs("fixture-owner", home, work, emptyList())
        check(
            "无本地状态:首次放行摩托、发确认凭据",
            first.vehicle == "moto" && first.source == GateVerdict.Source.RELEASED && first.confirm != null,
        )
        // Releasing alone must not enqueue anything; the queue entry appears only after a confirm
        // attempt fails.
        check("放行那一刻不入队(导航还没开始)", store.queueSize() == 0)
        // With the offline send, all three attempts throw IOException, so exactly one queued
        // commit entry is expected.
        first.confirm?.let { confirmWith("fixture-owner", it) }
        check(
            "导航开始、确认没送到 → 入补记队列 1 条(commit 条目)",
            store.queueSize() == 1 && store.queuedConfirms() == 1,
        )
        // Confirming the same token again must leave the queue at 1, so queueing is expected to be
        // once per token.
        first.confirm?.let { confirmWith("fixture-owner", it) }
        check("同一张凭据确认两次:不重复入队", store.queueSize() == 1)

        // The destination differs from work by only 0.00002 / 0.00001 degrees, and the trip key is
        // expected to treat the two as the same trip. The keyOf check below asserts equal keys for
        // exactly these two points.
        val retry = store.releaseAs("fixture-owner", home, pt(30.20752, 120.30121), emptyList())
        check("同趟重试:仍放行、不发凭据", retry.vehicle == "moto" && retry.confirm == null)
        check("同趟重试:不重复入队", store.queueSize() == 1)
        // Different origin, same destination work: expected moto with no new token, so no second
        // charge for the same trip.
        val newStart = store.releaseAs("fixture-owner", pt(30.1, 120.4), work, emptyList())
        check(
            "\u540c\u7ec8\u70b9\u3001\u8d77\u70b9\u6362\u4e86:\u4ecd\u662f\u540c\u4e00\u8d9f(\u4e0d\u53d1\u51ed\u636e\u3001\u4e0d\u518d\u5403\u4f59\u91cf)",
            newStart.vehicle == "moto" && newStart.confirm == null,
        )
        // Compares keys built from destinations alone, since keyOf takes only a destination and a
        // via list.
        check(
            "\u8d9f\u952e\u4e0d\u542b\u8d77\u70b9:\u8d77\u70b9\u4e0d\u540c\u3001\u7ec8\u70b9\u76f8\u540c \u2192 \u540c\u952e",
            store.keyOf(work, emptyList()) == store.keyOf(pt(30.20752, 120.30121), emptyList()),
        )

        // Three releases at separate destinations (38.05, 38.15, 38.25 latitude), none of them
        // confirmed. All are expected to pass, and the queue must stay at the single entry from
        // before.
        val unfinished = (0 until 3).map { n ->
            val d = n * 0.1
            store.releaseAs("fixture-owner", pt(38.0 + d, 112.0), pt(38.05 + d, 112.05), emptyList())
        }
        // The quota-filling loop later counts only first and swapped against limit, so the script
        // relies on these unconfirmed releases not using local quota.
        check("\u6ca1\u5bfc\u6210\u7684\u4e09\u8d9f:\u5168\u653e\u884c", unfinished.all { it.vehicle == "moto" })
        check(
            "\u6ca1\u5bfc\u6210\u7684\u4e09\u8d9f:\u4e00\u6761\u90fd\u4e0d\u5165\u961f",
            store.queueSize() == 1,
        )

        // Swapping origin and destination gives a new destination, so this is a new trip. With
        // limit below 2 it is expected to be a car; otherwise it is expected to be moto, and the
        // offline confirm makes it queue entry 2.
        val swapped = releaseAndRide("fixture-owner", work, home)
        check(
            "起终点互换是另一趟:额度内放行、入队第 2 条",
            (limit < 2 && swapped.isCar) || (swapped.vehicle == "moto" && store.queueSize() == 2),
        )
        // 吃满剩余的本地额度
        repeat(limit - 2) { n ->
            val d = n * 0.1
            // Each pass rides a new destination (34.05 + 0.1n), adding one queue entry. A limit of
            // 2 gives repeat(0). A negative count would also run nothing, because repeat does no
            // iterations for counts below 1.
            releaseAndRide("fixture-owner", pt(34.0 + d, 116.0), pt(34.05 + d, 116.05))
        }
        // Queue size is captured here so the next check can show that a local denial enqueues
        // nothing.
        val queuedBeforeDeny = store.queueSize()
        // With the local quota used up, the next new trip is expected to be a car with reason
        // quota_exhausted and source LOCAL_DENIED.
        val denied = store.releaseAs("fixture-owner", pt(35.5, 115.0), pt(35.6, 115.1), emptyList())
        check(
            "本地额度($limit)吃完:下一趟汽车 + quota_exhausted",
            denied.isCar && denied.reason == "quota_exhausted" && denied.source == GateVerdict.Source.LOCAL_DENIED,
        )
        check("本地拒绝不发凭据、不入队", denied.confirm == null && store.queueSize() == queuedBeforeDeny)

        // calibrateAs without a trip key resets this owner's counters from a server-shaped
        // MotoGate: limit 2, remaining 2, enforced, stamped today.
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = 2, remainingToday = 2, enforced = true, calibratedDay = today),
        )
        // spotA→spotB and spotB→spotA have different destinations, so they count as two trips.
        // Both are ridden and confirmed offline, which leaves 0 of 2. The third, home→spotC, is
        // then expected to be denied locally.
        val cal1 = releaseAndRide("fixture-owner", spotA, spotB)
        val cal2 = releaseAndRide("fixture-owner", spotB, spotA)
        val cal3 = store.releaseAs("fixture-owner", home, spotC, emptyList())
        check("\u6821\u51c6\u5269 2:\u7b2c 1 \u8d9f\u653e\u884c", cal1.vehicle == "moto")
        check("\u6821\u51c6\u5269 2:\u7b2c 2 \u8d9f\u653e\u884c", cal2.vehicle == "moto")
        check(
            "\u6821\u51c6\u5269 2:\u7b2c 3 \u8d9f\u672c\u5730\u62d2\u7edd",
            cal3.isCar && cal3.reason == "quota_exhausted",
        )
        // A free user denied locally is expected to get the upgrade flag on the verdict.
        check("\u672c\u5730\u62d2\u7edd\u7684\u514d\u8d39\u7528\u6237\u7ed9\u5f15\u5bfc", cal3.upgrade)

        // Recalibrates to 2 remaining so the stale-token case below can release a trip and get a
        // token.
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = 2, remainingToday = 2, enforced = true, calibratedDay = today),
        )
        val queuedBeforeStale = store.queueSize()
        // Only the confirm token of this fresh trip is kept. A release that gives no token makes
        // the check fail through the staleConfirm != null term.
        val staleConfirm = store.releaseAs("fixture-owner", pt(39.0, 111.0), pt(39.1, 111.1), emptyList()).confirm
        var staleSent = 0
        if (staleConfirm != null) {
            // The token is confirmed as a different owner than the one it was issued to. The send
            // lambda counts calls and throws; the expectation is zero sends and no queue growth.
            confirmWith("someone-else", staleConfirm, send = {
                staleSent++
                throw IOException("夹具")
            })
        }
        check(
            "\u6362\u8d26\u53f7\u540e\u786e\u8ba4\u65e7\u51ed\u636e:\u4e0d\u53d1\u8bf7\u6c42\u3001\u4e0d\u5165\u961f",
            staleConfirm != null && staleSent == 0 && store.queueSize() == queuedBeforeStale,
        )

        // The third argument ties a stored server verdict to one trip key, here the key for
        // destination home, with reason car / peak_reserved.
        store.calibrateAs(
            "fixture-owner",
            MotoGate(
                "car", limitToday = 2, remainingToday = 2, reason = "peak_reserved",
                enforced = true, calibratedDay = today,
            ),
            store.keyOf(home, emptyList()),
        )
        // spotA→home shares the destination key calibrated above. An offline release of it is
        // expected to repeat the server's car verdict and its reason.
        val peak = store.releaseAs("fixture-owner", spotA, home, emptyList())
        check(
            "\u670d\u52a1\u7aef\u5224\u8fc7\u6c7d\u8f66\u7684\u540c\u8d9f:\u65ad\u7f51\u91cd\u8bd5\u4ecd\u6c7d\u8f66(peak_reserved)",
            peak.isCar && peak.reason == "peak_reserved",
        )
        // Stores a server moto verdict that was already charged, with 0 remaining, for trips
        // ending at spotA.
        val motoKey = store.keyOf(spotA, emptyList())
        store.calibrateAs(
            "fixture-owner",
            MotoGate(
                "moto", motoNeeded = true, charged = true, limitToday = 2, remainingToday = 0,
                enforced = true, calibratedDay = today,
            ),
            motoKey,
        )
        val queuedBeforeMoto = store.queueSize()
        // home→spotA matches that key. Despite 0 remaining it is expected to be released as moto
        // with no queue entry, because the server already charged it.
        val motoAgain = store.releaseAs("fixture-owner", home, spotA, emptyList())
        check(
            "\u670d\u52a1\u7aef\u5224\u8fc7\u6469\u6258\u7684\u540c\u8d9f(\u4f59\u91cf 0):\u65ad\u7f51\u91cd\u5f00\u4ecd\u653e\u884c",
            motoAgain.vehicle == "moto" && motoAgain.source == GateVerdict.Source.RELEASED,
        )
        check(
            "\u670d\u52a1\u7aef\u5224\u8fc7\u6469\u6258\u7684\u540c\u8d9f:\u4e0d\u5165\u8865\u8bb0\u961f\u5217",
            store.queueSize() == queuedBeforeMoto,
        )
        // The same key is calibrated twice, first as car / quota_exhausted and then as charged
        // moto for a paid account. The expectation is that the later verdict wins for spotB→spotD.
        val rejudgedKey = store.keyOf(spotD, emptyList())
        store.calibrateAs(
            "fixture-owner",
            MotoGate(
                "car", motoNeeded = true, limitToday = 2, remainingToday = 0, reason = "quota_exhausted",
                enforced = true, calibratedDay = today,
            ),
            rejudgedKey,
        )
        store.calibrateAs(
            "fixture-owner",
            MotoGate(
                "moto", motoNeeded = true, charged = true, limitToday = 10, remainingToday = 9, paid = true,
                enforced = true, calibratedDay = today,
            ),
            rejudgedKey,
        )
        check(
            "\u540c\u8d9f\u6c7d\u8f66 \u2192 \u91cd\u5224\u6469\u6258\u540e:\u65ad\u7f51\u91cd\u5f00\u662f\u6469\u6258",
            store.releaseAs("fixture-owner", spotB, spotD, emptyList()).vehicle == "moto",
        )
        // A car verdict with motoNeeded but no reason is stored for destination 36.1,114.1. An
        // offline release to the same point is expected not to be pinned to car.
        val refundKey = store.keyOf(pt(36.1, 114.1), emptyList())
        store.calibrateAs(
            "fixture-owner",
            MotoGate(
                "car", motoNeeded = true, limitToday = 2, remainingToday = 2,
                enforced = true, calibratedDay = today,
            ),
            refundKey,
        )
        check(
            "\u9000\u6b21(car \u65e0\u539f\u56e0)\u7684\u540c\u8d9f:\u65ad\u7f51\u4e0d\u9489\u6c7d\u8f66",
            store.releaseAs("fixture-owner", pt(36.0, 114.0), pt(36.1, 114.1), emptyList()).vehicle == "moto",
        )
        // Counters exhausted but stamped yesterday: the store is expected to reset to today's
        // quota and release.
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = 2, remainingToday = 0, enforced = true, calibratedDay = yesterday),
        )
        check(
            "\u6628\u5929\u7528\u5b8c\u3001\u4eca\u5929\u65ad\u7f51:\u6309\u65e5\u989d\u5ea6\u91cd\u7f6e\u540e\u653e\u884c",
            store.releaseAs("fixture-owner", pt(31.0, 121.0), pt(31.1, 121.1), emptyList()).vehicle == "moto",
        )
        // enforced = false marks the server as not enforcing, and even 0 remaining is expected to
        // release offline.
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = 2, remainingToday = 0, enforced = false, calibratedDay = today),
        )
        check(
            "\u89c2\u5bdf\u671f\u4f59\u91cf 0:\u65ad\u7f51\u4ecd\u653e\u884c",
            store.releaseAs("fixture-owner", pt(32.0, 118.0), pt(32.1, 118.1), emptyList()).vehicle == "moto",
        )
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = 2, remainingToday = 0, enforced = false, calibratedDay = yesterday),
        )
        // rides is always two more than the local limit, for example 4 when limit is 2. The check
        // expects every one of these non-enforced rides, stamped yesterday, to be released as
        // moto.
        val rides = limit + 2
        val observed = (0 until rides).map { n ->
            val d = n * 0.1
            releaseAndRide("fixture-owner", pt(37.0 + d, 113.0), pt(37.05 + d, 113.05))
        }
        check(
            "\u89c2\u5bdf\u671f\u8de8\u5929\u8fde\u5f00 $rides \u8d9f:\u4e00\u8d9f\u90fd\u4e0d\u672c\u5730\u62d2",
            observed.all { it.vehicle == "moto" },
        )
        // Exhausts fixture-owner for today. A release under someone-else is expected to ignore
        // those counters, so counts are kept per owner.
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = 2, remainingToday = 0, enforced = true, calibratedDay = today),
        )
        check(
            "\u6362\u8d26\u53f7:\u4e0a\u4e00\u4e2a\u4eba\u7684\u4f59\u91cf 0 \u4e0d\u62e6\u4e0b\u4e00\u4e2a\u4eba",
            store.releaseAs("someone-else", pt(33.0, 117.0), pt(33.1, 117.1), emptyList()).vehicle == "moto",
        )

        // Clears state so the member cases start with no history.
        store.purgeAll()
        // isPaid is passed explicitly here instead of relying on the membership state at run time.
        val paidFirst = store.releaseAs("fixture-owner", pt(40.0, 110.0), pt(40.1, 110.1), emptyList(), isPaid = true)
        check(
            "\u4f1a\u5458 \u00b7 \u65e0\u672c\u5730\u72b6\u6001:\u9996\u6b21\u653e\u884c",
            paidFirst.vehicle == "moto" && paidFirst.confirm != null,
        )
        // The paidNow = true confirm goes through the offline send, so it queues as a paid commit.
        paidFirst.confirm?.let { confirmWith("fixture-owner", it, paidNow = true) }
        val paidLimit = store.paidLimit
        // Paid counters exhausted today: a denial is expected with no upgrade flag and no
        // secondary button. The body is checked for the member wording built from the count.
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = paidLimit, remainingToday = 0, paid = true, enforced = true, calibratedDay = today),
        )
        val paidDenied = store.releaseAs("fixture-owner", pt(40.2, 110.0), pt(40.3, 110.1), emptyList(), isPaid = true)
        check(
            "会员 · 本地余量 0:拒绝且不出「开通会员」",
            paidDenied.isCar && paidDenied.reason == "quota_exhausted" && !paidDenied.upgrade &&
                MotoGateCopy.secondary(paidDenied) == null,
        )
        check(
            "会员 · 本地余量 0:正文带会员的数(老板 10-17)",
            MotoGateCopy.body(paidDenied).startsWith("会员每天有 ") &&
                MotoGateCopy.body(paidDenied).contains("次摩托合规规划,今天的已经用完了,明天 0 点恢复。"),
        )
        // Counters recorded while free are exhausted, but the release is made as paid. A release
        // is expected, so counters from the free tier do not bind a member.
        val freeLimit = store.freeLimit
        store.calibrateAs(
            "fixture-owner",
            MotoGate(limitToday = freeLimit, remainingToday = 0, paid = false, enforced = true, calibratedDay = today),
        )
        check(
            "\u514d\u8d39\u65f6\u8bb0\u7684\u4f59\u91cf 0\u3001\u6b64\u523b\u4f1a\u5458(\u5151\u7801\u540e\u6ca1\u5bf9\u4e0a\u670d\u52a1\u7aef):\u653e\u884c",
            store.releaseAs("fixture-owner", pt(40.4, 110.0), pt(40.5, 110.1), emptyList(), isPaid = true).vehicle == "moto",
        )
        // Stores a free-tier car verdict with upgrade for destination 40.7,110.1. The next two
        // releases to that destination differ only in isPaid.
        val freeDeniedKey = store.keyOf(pt(40.7, 110.1), emptyList())
        val freeLimitNow = store.freeLimit
        store.calibrateAs(
            "fixture-owner",
            MotoGate(
                "car", motoNeeded = true, limitToday = freeLimitNow, remainingToday = 0, paid = false,
                reason = "quota_exhausted", upgrade = true, enforced = true, calibratedDay = today,
            ),
            freeDeniedKey,
        )
        // Released as paid, the stored free-tier car verdict is expected to be ignored. The
        // following release as free is expected to still find it, so this release must not
        // overwrite it.
        check(
            "\u514d\u8d39\u88ab\u62d2\u7684\u540c\u8d9f\u3001\u6b64\u523b\u4f1a\u5458:\u65ad\u7f51\u91cd\u5f00\u4e0d\u6cbf\u7528\u65e7\u6c7d\u8f66\u7ed3\u8bba",
            store.releaseAs("fixture-owner", pt(40.6, 110.0), pt(40.7, 110.1), emptyList(), isPaid = true).vehicle == "moto",
        )
        val stillFree = store.releaseAs("fixture-owner", pt(40.6, 110.0), pt(40.7, 110.1), emptyList(), isPaid = false)
        check(
            "\u514d\u8d39\u88ab\u62d2\u7684\u540c\u8d9f\u3001\u4ecd\u514d\u8d39:\u65ad\u7f51\u91cd\u5f00\u4ecd\u6c7d\u8f66\u5e76\u7ed9\u5f15\u5bfc",
            stillFree.isCar && stillFree.upgrade,
        )

        // Purges, then builds a server gate that holds a charge (held = true) without having
        // charged it.
        store.purgeAll()
        val heldGate = MotoGate(
            "moto", motoNeeded = true, held = true, limitToday = 2, remainingToday = 2,
            enforced = true, calibratedDay = today,
        )
        // A held verdict is expected to carry no charged-usage note. The two following cases show
        // that only held = false with charged = true lets the server message through as the note.
        val heldVerdict = GateVerdict.from(heldGate)
        check(
            "held:\u4e0d\u51fa\u7528\u91cf\u53e5(\u7b49\u5f85\u5361 / \u6e05\u5355\u9875 / \u9884\u89c8\u6761)",
            heldVerdict.held && heldVerdict.chargedNote == null,
        )
        check(
            "\u534a\u622a\u90e8\u7f72(held \u5374\u5e26\u4e86 charged + \u6b63\u6587):\u4ecd\u4e0d\u51fa\u7528\u91cf\u53e5",
            GateVerdict.from(
                heldGate.copy(charged = true, message = "本次使用 1 次摩托合规规划,今日剩 1 次"),
            ).chargedNote == null,
        )
        check(
            "\u8001\u670d\u52a1\u7aef(\u6ca1\u6709 held\u3001\u5f53\u573a\u6263):\u7167\u65e7\u51fa\u7528\u91cf\u53e5",
            GateVerdict.from(
                heldGate.copy(charged = true, held = false, message = "本次使用 1 次摩托合规规划,今日剩 1 次"),
            ).chargedNote == "本次使用 1 次摩托合规规划,今日剩 1 次",
        )
        val heldFrom = pt(31.2, 121.4)
        val heldTo = pt(31.25, 121.5)
        // heldConfirm is expected to issue a token only for a held moto gate. A charged, non-held
        // gate and a car gate are expected to give null.
        check("held → 发确认凭据", store.heldConfirm(heldGate, heldFrom, heldTo, emptyList()) != null)
        check(
            "没占(老服务端 / 同趟已扣)→ 不发凭据",
            store.heldConfirm(heldGate.copy(charged = true, held = false), heldFrom, heldTo, emptyList()) == null,
        )
        check(
            "判了汽车 → 不发凭据",
            store.heldConfirm(
                heldGate.copy(vehicle = "car", reason = "quota_exhausted"), heldFrom, heldTo, emptyList(),
            ) == null,
        )
        // Dropping to the local-engine-down verdict must also drop a token attached from
        // heldConfirm.
        check(
            "\u672c\u673a\u62ff\u4e0d\u5230\u6469\u6258(\u8bf4\u660e\u6b63\u6587\u8bf4\u300c\u4e0d\u4f1a\u6263\u6b21\u6570\u300d)\u2192 \u51ed\u636e\u4e22\u6389",
            heldVerdict.copy(confirm = store.heldConfirm(heldGate, heldFrom, heldTo, emptyList()))
                .forLocalEngineDown().confirm == null,
        )
        // Stores the held gate at heldTo's key, then re-enters offline from a slightly moved
        // origin. A release is expected together with a new confirm token, because the hold was
        // never confirmed.
        store.calibrateAs("fixture-owner", heldGate, store.keyOf(heldTo, emptyList()))
        val heldAgain = store.releaseAs("fixture-owner", pt(31.21, 121.41), heldTo, emptyList())
        check(
            "\u5360\u7740\u6ca1\u786e\u8ba4\u7684\u540c\u4e00\u8d9f\u65ad\u7f51\u518d\u8fdb(\u8d77\u70b9\u4e5f\u53d8\u4e86):\u653e\u884c\u5e76\u53d1\u786e\u8ba4\u51ed\u636e",
            heldAgain.vehicle == "moto" && heldAgain.confirm != null,
        )

        var sent = 0
        var sentBody: MotoGateReqBody? = null
        // The !! turns a missing token into an exception that ends the whole run instead of a
        // failed case; the finally block still restores the limits.
        val heldConfirm = store.heldConfirm(heldGate, heldFrom, heldTo, emptyList(), owner = "fixture-owner")!!
        val usedUp = "本次使用 1 次摩托合规规划,今日次数已用完"
        // The stub send records the body and answers charged with 2 used and 0 remaining. Exactly
        // one commit request is expected, with hold and settle false.
        val committed = confirmWith("fixture-owner", heldConfirm, send = { body ->
            sent++
            sentBody = body
            Response.success(
                heldGate.copy(charged = true, held = false, usedToday = 2, remainingToday = 0, message = usedUp),
            )
        })
        check(
            "\u786e\u8ba4:\u53d1\u4e86 1 \u6b21 commit,\u5e26 commit:true \u4e0d\u5e26 hold / settle",
            sent == 1 && sentBody?.commit == true && sentBody?.hold == false && sentBody?.settle == false,
        )
        // The note is expected to be the server's message from the confirm response, and answered
        // true shows that a response arrived.
        check(
            "\u786e\u8ba4:\u7528\u91cf\u53e5 = \u786e\u8ba4\u54cd\u5e94\u7684\u670d\u52a1\u7aef\u539f\u6587",
            committed.note == usedUp && committed.answered,
        )
        // After the commit, the local summary is expected to read 0 of 2 from the response.
        // Decrementing locally would give 1, since heldGate started with 2 remaining.
        check(
            "\u786e\u8ba4\u540e\u672c\u5730\u4f59\u91cf = \u670d\u52a1\u7aef\u771f\u503c 0(\u4e0d\u662f\u672c\u5730\u81ea\u5df1\u51cf\u51fa\u6765\u7684 1)",
            store.debugSummary().startsWith("\u672c\u5730\u4f59\u91cf 0/2"),
        )
        // Stores a gate for heldTo that is neither charged nor held. heldConfirm on a non-held
        // gate is then expected to give no token.
        store.calibrateAs(
            "fixture-owner",
            heldGate.copy(charged = false, held = false, usedToday = 1, remainingToday = 1),
            store.keyOf(heldTo, emptyList()),
        )
        check(
            "\u518d\u8fdb\u540c\u4e00\u76ee\u7684\u5730:\u670d\u52a1\u7aef\u8bf4\u540c\u8d9f\u5df2\u6263 \u2192 \u4e0d\u53d1\u51ed\u636e",
            store.heldConfirm(heldGate.copy(held = false), heldFrom, heldTo, emptyList()) == null,
        )
        // sent is reset before confirming the same token again. The expectation is no request, no
        // note and answered false, so a repeat confirm of the same token is suppressed.
        sent = 0
        val usage = "本次使用 1 次摩托合规规划,今日剩 1 次"
        val reconfirmed = confirmWith("fixture-owner", heldConfirm, send = {
            sent++
            Response.success(heldGate.copy(charged = true, held = false, message = usage))
        })
        check(
            "\u540c\u4e00\u8d9f 15 \u5206\u949f\u5185\u518d\u786e\u8ba4:\u4e0d\u53d1\u8bf7\u6c42\u3001\u4e0d\u51fa\u7528\u91cf\u53e5",
            reconfirmed.note == null && !reconfirmed.answered && sent == 0,
        )

        // After a purge, a new token for a different destination is confirmed against an HTTP 400
        // reply with a "{}" body and no media type.
        store.purgeAll()
        val queuedBeforeReject = store.queueSize()
        val rejectedConfirm = store.heldConfirm(
            heldGate, heldFrom, pt(31.3, 121.6), emptyList(), owner = "fixture-owner",
        )!!
        // A server rejection is expected to give no note and to leave the queue unchanged; only
        // failed transport queues.
        check(
            "\u786e\u8ba4\u88ab\u62d2(400):\u4e0d\u5165\u961f\u3001\u4e0d\u51fa\u7528\u91cf\u53e5",
            confirmWith("fixture-owner", rejectedConfirm, send = {
                Response.error(400, "{}".toResponseBody(null))
            }).note == null && store.queueSize() == queuedBeforeReject,
        )
        // Every attempt throws SocketTimeoutException. The expectation is 3 tries, matching the
        // three zero delays, and one queued commit. The queue is empty before this because of the
        // purge at 475 and the 400 case.
        var tries = 0
        val timeoutConfirm = store.heldConfirm(
            heldGate, heldFrom, pt(31.35, 121.65), emptyList(), owner = "fixture-owner",
        )!!
        confirmWith("fixture-owner", timeoutConfirm, send = {
            tries++
            throw SocketTimeoutException("夹具")
        })
        check(
            "\u786e\u8ba4\u4f20\u8f93\u5931\u8d25:\u91cd\u8bd5 3 \u6b21\u540e\u8fdb\u8865\u8bb0\u961f\u5217(commit \u6761\u76ee)",
            tries == 3 && store.queuedConfirms() == 1,
        )

        // Api.json is the app's own Json instance, so these encodings follow the same settings as
        // real requests.
        val json = Api.json
        // With hold and commit left at their defaults, neither key is expected to appear in the
        // JSON.
        val navBody = json.encodeToString(MotoGateReqBody.serializer(), MotoGateReqBody(home, work, kind = "navigate"))
        check(
            "\u95f8\u8bf7\u6c42\u4f53 hold=false \u4e0d\u4e0a\u884c",
            !navBody.contains("hold") && !navBody.contains("commit"),
        )
        check(
            "\u95f8\u8bf7\u6c42\u4f53 hold=true \u4e0a\u884c",
            json.encodeToString(
                MotoGateReqBody.serializer(), MotoGateReqBody(home, work, kind = "navigate", hold = true),
            ).contains("\"hold\":true"),
        )
        check(
            "\u5206\u6bb5\u8bf7\u6c42\u4f53 hold=true \u4e0a\u884c",
            json.encodeToString(
                NavSegReqBody.serializer(),
                NavSegReqBody(AiPlanPt(30.0, 120.0), AiPlanPt(30.1, 120.1), hold = true),
            ).contains("\"hold\":true"),
        )
        // A response without held must decode, with held false.
        check(
            "\u8001\u670d\u52a1\u7aef\u54cd\u5e94\u6ca1\u6709 held \u2192 \u89e3\u6210 false",
            !json.decodeFromString(MotoGate.serializer(), "{\"vehicle\":\"moto\",\"charged\":true}").held,
        )
        // A car verdict from the server with no reason is expected to become engine_unavailable.
        check(
            "car \u5374\u6ca1\u7ed9 reason \u2192 \u6309\u5f15\u64ce\u4e0d\u53ef\u7528\u8bf4\u660e",
            GateVerdict.from(MotoGate("car", enforced = true)).reason == "engine_unavailable",
        )
        // A car verdict while not enforced is expected to stay moto and not need the sheet.
        val observedCar = GateVerdict.from(MotoGate("car", reason = "quota_exhausted", enforced = false))
        check(
            "\u89c2\u5bdf\u671f car \u2192 \u4ecd\u6469\u6258\u3001\u4e0d\u5f39 sheet",
            observedCar.vehicle == "moto" && !observedCar.needsSheet,
        )
        // A message without charged is expected to give no usage note, so the note depends on
        // charged and not on whether a message exists.
        check(
            "charged \u624d\u6709\u300c\u672c\u6b21\u4f7f\u7528\u300d",
            GateVerdict.from(
                MotoGate(charged = false, message = "本次使用 1 次摩托合规规划,今日剩 1 次"),
            ).chargedNote == null,
        )
        // With motoNeeded false, forLocalEngineDown is expected to leave the verdict as moto and
        // not ask for the sheet.
        val untouched = GateVerdict.from(MotoGate("moto", motoNeeded = false)).forLocalEngineDown()
        check(
            "\u672c\u673a\u65e0\u6469\u6258 + \u4e0d\u6cbe\u9650\u6469:\u4e0d\u8bf4\u660e\u3001\u8f66\u578b\u4e0d\u6539",
            !untouched.needsSheet && untouched.vehicle == "moto",
        )
        // For a charged gate, forLocalEngineDown is expected to give car with engine_unavailable
        // and keep the usage note. Its body must not contain the phrase used in the uncharged case
        // checked next.
        val chargedDown = GateVerdict.from(
            MotoGate(
                "moto", motoNeeded = true, charged = true, limitToday = 2, remainingToday = 1,
                message = "本次使用 1 次摩托合规规划,今日剩 1 次",
            ),
        ).forLocalEngineDown()
        check(
            "\u672c\u673a\u65e0\u6469\u6258 + \u5df2\u6263:\u6309\u5f15\u64ce\u4e0d\u53ef\u7528\u8bf4\u660e\u3001\u4fdd\u7559\u300c\u672c\u6b21\u4f7f\u7528\u300d",
            chargedDown.reason == "engine_unavailable" && chargedDown.isCar && chargedDown.chargedNote != null,
        )
        check(
            "\u672c\u673a\u65e0\u6469\u6258 + \u5df2\u6263:\u6b63\u6587\u4e0d\u8bf4\u300c\u4e0d\u4f1a\u6263\u6b21\u6570\u300d",
            !MotoGateCopy.body(chargedDown).contains("不会扣次数"),
        )
        // The uncharged engine-down body is expected to contain that phrase, so the two bodies
        // differ only by whether a charge was made.
        val unchargedDown = GateVerdict.from(MotoGate("moto", motoNeeded = true)).forLocalEngineDown()
        check(
            "\u672c\u673a\u65e0\u6469\u6258 + \u6ca1\u6263:\u6b63\u6587\u8bf4\u300c\u4e0d\u4f1a\u6263\u6b21\u6570\u300d",
            MotoGateCopy.body(unchargedDown).contains("不会扣次数"),
        )
        // An exhausted verdict with upgrade, passed through forLocalEngineDown, is expected to
        // lose the upgrade button.
        val exhaustedDown = GateVerdict.from(
            MotoGate(
                "car", motoNeeded = true, reason = "quota_exhausted",
                message = "\u514d\u8d39\u8d26\u53f7\u6bcf\u5929\u6709 2 \u6b21\u2026", upgrade = true,
            ),
        ).forLocalEngineDown()
        check(
            "\u672c\u673a\u65e0\u6469\u6258 + \u6b21\u6570\u7528\u5b8c:\u4e0d\u51fa\u300c\u5f00\u901a\u4f1a\u5458\u300d(\u672c\u673a\u5151\u73b0\u4e0d\u4e86)",
            exhaustedDown.reason == "engine_unavailable" && MotoGateCopy.secondary(exhaustedDown) == null,
        )
        // clientMotoUnavailable left false must be absent from the gate body, and set true it must
        // appear in the segment body.
        check(
            "clientMotoUnavailable \u4e3a\u5047\u65f6\u4e0d\u4e0a\u884c",
            !json.encodeToString(
                MotoGateReqBody.serializer(), MotoGateReqBody(home, work, kind = "navigate"),
            ).contains("clientMotoUnavailable"),
        )
        check(
            "clientMotoUnavailable \u4e3a\u771f\u65f6\u4e0a\u884c",
            json.encodeToString(
                NavSegReqBody.serializer(),
                NavSegReqBody(AiPlanPt(30.0, 120.0), AiPlanPt(30.1, 120.1), clientMotoUnavailable = true),
            ).contains("\"clientMotoUnavailable\":true"),
        )
        check(
            "\u95f8\u8bf7\u6c42\u4f53\u5e26 kind",
            json.encodeToString(
                MotoGateReqBody.serializer(), MotoGateReqBody(home, work, kind = "navigate"),
            ).contains("\"kind\":\"navigate\""),
        )
        // These checks only test that each body's JSON contains the named key.
        check(
            "\u9996\u542f\u4e0a\u62a5\u5e26 platform",
            json.encodeToString(
                ReferralInstallBody.serializer(),
                ReferralInstallBody("00000000-0000-0000-0000-000000000000", "android", "14"),
            ).contains("\"platform\":\"android\""),
        )
        check(
            "\u96c6\u7ed3 ping \u8bf7\u6c42\u4f53\u5e26 coord",
            json.encodeToString(RallyPingBody.serializer(), RallyPingBody(lat = 30.0, lon = 120.0)).contains("\"coord\""),
        )
        // noLabel has no upgradeLabel, so the label is built from the reason. quota_exhausted is
        // expected to embed MotoGateStore.paidLimit, and the other two reasons give fixed texts.
        val noLabel = GateVerdict.from(
            MotoGate("car", motoNeeded = true, reason = "quota_exhausted", upgrade = true, enforced = true),
        )
        check(
            "\u6ca1\u4e0b\u53d1 upgradeLabel \u00b7 \u989d\u5ea6\u7528\u5b8c:\u300c\u5f00\u901a\u4f1a\u5458,\u6bcf\u5929 N \u6b21\u300d",
            label(noLabel) == "\u5f00\u901a\u4f1a\u5458,\u6bcf\u5929 ${MotoGateStore.paidLimit} \u6b21",
        )
        check(
            "\u6ca1\u4e0b\u53d1 upgradeLabel \u00b7 \u9ad8\u5cf0:\u300c\u5f00\u901a\u4f1a\u5458,\u9ad8\u5cf0\u4f18\u5148\u300d",
            label(noLabel.copy(reason = "peak_reserved")) == "开通会员,高峰优先",
        )
        check(
            "\u6ca1\u4e0b\u53d1 upgradeLabel \u00b7 \u590d\u523b:\u300c\u5f00\u901a\u4f1a\u5458,\u6bcf\u5929\u590d\u523b 20 \u6b21\u300d",
            label(noLabel.copy(reason = "replicate_exhausted")) == "开通会员,每天复刻 20 次",
        )
        // A replicate_exhausted verdict with blocked set is expected to be blocked, not banned,
        // without a token, with a sheet, and with a body that does not mention the car.
        val replicateBlocked = GateVerdict.from(
            MotoGate(
                "car", motoNeeded = false, reason = "replicate_exhausted",
                message = "免费账号每天可以复刻 1 条路线(进入导航算 1 次),今天的已经用完了,明天 0 点恢复。",
                upgrade = true, enforced = true, upgradeLabel = "开通会员,每天复刻 20 次",
                blocked = true, bucket = "replicate",
            ),
        )
        check(
            "\u590d\u523b\u7528\u5b8c + blocked \u2192 \u62e6\u6b7b\u3001\u4e0d\u662f\u5c01\u7981\u3001\u65e0\u51ed\u636e\u3001\u6b63\u6587\u65e0\u6c7d\u8f66",
            replicateBlocked.blocked && !replicateBlocked.banned && replicateBlocked.confirm == null &&
                replicateBlocked.needsSheet && !MotoGateCopy.body(replicateBlocked).contains("汽车") &&
                label(replicateBlocked) == "开通会员,每天复刻 20 次",
        )
        // blocked set for quota_exhausted is expected to be ignored, and so is blocked set while
        // not enforced.
        check(
            "blocked \u53ea\u8ba4\u590d\u523b\u7528\u5b8c",
            !GateVerdict.from(
                MotoGate("car", motoNeeded = true, reason = "quota_exhausted", enforced = true, blocked = true),
            ).blocked,
        )
        check(
            "\u89c2\u5bdf\u671f\u4e0d\u62e6",
            !GateVerdict.from(
                MotoGate("moto", reason = "replicate_exhausted", enforced = false, blocked = true),
            ).blocked,
        )
        // A non-blank upgradeLabel is expected to be used as is. A whitespace-only one is expected
        // to count as absent and fall back to the paidLimit text.
        check(
            "\u54cd\u5e94\u5e26 upgradeLabel:\u7528\u670d\u52a1\u7aef\u7684(\u7a7a\u767d\u5f53\u6ca1\u4e0b\u53d1)",
            label(
                GateVerdict.from(
                    MotoGate(
                        "car", motoNeeded = true, reason = "quota_exhausted", upgrade = true, enforced = true,
                        upgradeLabel = "甲乙",
                    ),
                ),
            ) == "甲乙" && label(
                GateVerdict.from(
                    MotoGate(
                        "car", motoNeeded = true, reason = "quota_exhausted", upgrade = true, enforced = true,
                        upgradeLabel = "  ",
                    ),
                ),
            ) == "\u5f00\u901a\u4f1a\u5458,\u6bcf\u5929 ${MotoGateStore.paidLimit} \u6b21",
        )
        // The localBody and loginRequiredBody cases check only the text prefix or that the text
        // has no digits. A null count omits the number.
        check(
            "\u4f1a\u5458\u649e\u9632\u5237\u4e0a\u9650\u7684\u672c\u5730\u6b63\u6587\u4e0d\u62a5\u6570\u5b57",
            MotoGateCopy.localBody("quota_exhausted", true, 20)
                .startsWith("会员每天有 20 次摩托合规规划,今天的已经用完了,明天 0 点恢复。"),
        )
        check(
            "\u672a\u767b\u5f55 \u00b7 \u6ca1\u89c1\u8fc7\u514d\u8d39\u6863 \u2192 \u6b63\u6587\u4e0d\u5199\u6570\u5b57",
            MotoGateCopy.loginRequiredBody(null).none { it.isDigit() },
        )
        check(
            "\u672a\u767b\u5f55 \u00b7 \u4e24\u6863\u90fd\u89c1\u8fc7 \u2192\u300c(\u4f1a\u5458\u6bcf\u5929 N \u6b21)\u300d",
            MotoGateCopy.loginRequiredBody(2, 20).startsWith(
                "\u767b\u5f55\u540e\u6bcf\u5929\u6709 2 \u6b21\u6469\u6258\u5408\u89c4\u89c4\u5212(\u4f1a\u5458\u6bcf\u5929 20 \u6b21),\u4f1a\u6309\u9650\u6469\u57ce\u533a\u4e0e\u7981\u6469\u9ad8\u67b6\u81ea\u52a8\u7ed5\u884c\u3002",
            ),
        )
        check(
            "\u672a\u767b\u5f55 \u00b7 \u53ea\u89c1\u8fc7\u514d\u8d39\u6863 \u2192 \u53bb\u6389\u4f1a\u5458\u90a3\u534a\u53e5",
            MotoGateCopy.loginRequiredBody(2, null).startsWith(
                "\u767b\u5f55\u540e\u6bcf\u5929\u6709 2 \u6b21\u6469\u6258\u5408\u89c4\u89c4\u5212,\u4f1a\u6309\u9650\u6469\u57ce\u533a\u4e0e\u7981\u6469\u9ad8\u67b6\u81ea\u52a8\u7ed5\u884c\u3002",
            ),
        )
        // Zeroing both raw limit keys here is undone by setRawLimits in the finally block. The
        // check expects no number in the body when no limit is known.
        store.setRawLimits(0, 0)
        check(
            "\u672a\u767b\u5f55 \u00b7 \u672c\u673a\u989d\u5ea6\u952e\u5168\u7a7a:sheet \u6b63\u6587\u4e0d\u62ff\u515c\u5e95 2 / 10",
            MotoGateCopy.localBody("login_required", false, 0).none { it.isDigit() },
        )
        // Fourteen via points spaced 0.01 apart are expected to be capped to exactly 3.
        check(
            "via \u8d85 3 \u4e2a\u7b49\u8ddd\u53d6 3 \u4e2a",
            store.capVia((0 until 14).map { AiPlanPt(it * 0.01 + 30.0, 120.0) }).size == 3,
        )

        // The locally built banned verdict is expected to be blocked, to need a sheet with reason
        // account_banned, and to offer Appeal as its secondary action.
        val banned = store.bannedVerdict()
        check(
            "\u5c01\u7981\u7ed3\u8bba:blocked \u4e3a\u771f(\u4e0d\u8d77\u4efb\u4f55\u5bfc\u822a)",
            banned.blocked,
        )
        check(
            "\u5c01\u7981\u7ed3\u8bba:\u8981\u51fa sheet",
            banned.needsSheet && banned.reason == "account_banned",
        )
        check(
            "\u5c01\u7981 sheet \u6807\u9898 = \u8d26\u53f7\u5df2\u88ab\u6682\u505c\u4f7f\u7528",
            MotoGateCopy.title("account_banned") == "\u8d26\u53f7\u5df2\u88ab\u6682\u505c\u4f7f\u7528",
        )
        check(
            "\u5c01\u7981 sheet \u6b63\u6587 = C2 \u9010\u5b57",
            MotoGateCopy.body(banned) ==
                "\u6682\u505c\u671f\u95f4\u65e0\u6cd5\u4f7f\u7528\u5bfc\u822a\u3001\u53d1\u73b0\u3001\u9020\u8def\u548c\u7ea6\u4f34,\u5df2\u8d2d\u4e70\u7684\u4f1a\u5458\u6743\u76ca\u4e0d\u53d7\u5f71\u54cd\u3002\u4f60\u53ef\u4ee5\u63d0\u4ea4\u7533\u8bc9,\u6211\u4eec\u4f1a\u4eba\u5de5\u67e5\u770b\u3002",
        )
        check(
            "\u5c01\u7981 sheet \u6b63\u6587\u4e0d\u542b\u300c\u672c\u6b21\u5c06\u6309\u6c7d\u8f66\u8def\u7ebf\u5bfc\u822a\u300d",
            !MotoGateCopy.body(banned).contains("本次将按汽车路线导航"),
        )
        check(
            "\u5c01\u7981 sheet \u6b63\u6587\u4e0d\u542b\u300c\u6469\u6258\u5408\u89c4\u89c4\u5212\u6682\u4e0d\u53ef\u7528\u300d",
            !MotoGateCopy.body(banned).contains("\u6469\u6258\u5408\u89c4\u89c4\u5212\u6682\u4e0d\u53ef\u7528"),
        )
        check(
            "\u5c01\u7981\u6309\u94ae\u662f\u300c\u7533\u8bc9\u300d",
            MotoGateCopy.secondary(banned) == MotoGateCopy.Secondary.Appeal,
        )
        // Only bannedVerdict() gives blocked for a ban. A server account_banned, or any of the
        // four fallback reasons with source SERVER, is expected not to be blocked.
        check(
            "\u670d\u52a1\u7aef\u4e0b\u53d1 account_banned \u4e5f\u4e0d\u4ea7\u51fa blocked",
            !GateVerdict.from(
                MotoGate("car", motoNeeded = true, reason = "account_banned", enforced = true),
            ).blocked,
        )
        check(
            "\u964d\u7ea7\u56db\u578b\u5168\u90fd\u4e0d\u662f blocked",
            listOf("quota_exhausted", "peak_reserved", "engine_unavailable", "login_required").none {
                GateVerdict("car", it, source = GateVerdict.Source.SERVER).blocked
            },
        )
        // Without motoNeeded, forLocalEngineDown is expected to return a verdict equal to the
        // banned one.
        check(
            "\u5c01\u7981\u7ed3\u8bba\u4e0d\u5e26 motoNeeded(\u4e0d\u4f1a\u8d70\u8fdb forLocalEngineDown)",
            !banned.motoNeeded && banned.forLocalEngineDown() == banned,
        )

        // SessionGate is process-wide state, so the previous banned flag is saved. The sequence
        // silent ban → markBanned → clearAnnounce → markBanned → clearBanned checks that announce
        // is raised once per process and that clearBanned clears both flags.
        val wasBanned = SessionGate.banned
        SessionGate.debugSetBanned(true, false)
        check(
            "J3 \u9759\u9ed8 403:banned \u7f6e\u771f\u4f46\u4e0d\u5f39\u6846",
            SessionGate.banned && !SessionGate.announce,
        )
        SessionGate.markBanned(true)
        check(
            "J3 \u9759\u9ed8\u4e0d\u5403\u6389\u300c\u5f39\u4e00\u6b21\u300d:\u968f\u540e\u7684\u524d\u53f0 403 \u7167\u6837\u5f39",
            SessionGate.announce,
        )
        SessionGate.clearAnnounce()
        SessionGate.markBanned(true)
        check("J3 \u540c\u4e00\u8fdb\u7a0b\u518d\u649e 403:\u4e0d\u518d\u5f39", !SessionGate.announce)
        SessionGate.clearBanned()
        check(
            "J3 clearBanned:\u4e09\u4e2a\u4f4d\u4e00\u8d77\u5f52\u96f6",
            !SessionGate.banned && !SessionGate.announce,
        )
        // Only banned is restored, and silently (second argument false). announce stays cleared
        // after the run.
        if (wasBanned) {
            SessionGate.debugSetBanned(true, false)
        }

        // The expected mapping is: 403 with account_banned → SUSPENDED; 403 with an empty code →
        // REFUSED; no status → NETWORK; 500 → OTHER; 404 → REFUSED.
        check("403 + account_banned \u2192 SUSPENDED", classifyFailure(403, "account_banned") == ErrorKind.SUSPENDED)
        check("403 \u65e0 code \u2192 REFUSED(\u65e2\u6709\u884c\u4e3a\u4e0d\u53d8)", classifyFailure(403, "") == ErrorKind.REFUSED)
        check("\u6ca1\u5230\u670d\u52a1\u7aef \u2192 NETWORK", classifyFailure(null, "") == ErrorKind.NETWORK)
        check(
            "5xx \u2192 OTHER(\u4e0d\u518d\u5192\u5145\u300c\u7f51\u7edc\u4e0d\u7ed9\u529b\u300d)",
            classifyFailure(500, "") == ErrorKind.OTHER,
        )
        check("404 \u2192 REFUSED", classifyFailure(404, "") == ErrorKind.REFUSED)
        // An IOException is expected to map to NETWORK, and a non-IO, non-HTTP exception to OTHER.
        check(
            "IOException \u2192 NETWORK",
            apiFailure(IOException("boom"), "加载失败").kind == ErrorKind.NETWORK,
        )
        check(
            "\u89e3\u7801\u70b8\u4e86(\u975e HTTP \u975e IO)\u2192 OTHER,\u4e0d\u662f NETWORK",
            apiFailure(IllegalStateException("bad json"), "加载失败").kind == ErrorKind.OTHER,
        )
        // With no foreground gate running, settle401Prompts is expected to return true. Inside
        // asForegroundGate it is expected to return false.
        check(
            "\u6ca1\u6709\u524d\u53f0\u8fc7\u95f8\u5728\u98de:\u8865\u8bb0\u649e 401 \u5f39\u300c\u767b\u5f55\u5df2\u8fc7\u671f\u300d",
            store.settle401Prompts(),
        )
        val inside = runBlocking { store.asForegroundGate { store.settle401Prompts() } }
        check(
            "\u524d\u53f0\u8fc7\u95f8\u5728\u98de:\u8865\u8bb0\u649e 401 \u4e0d\u5f39(\u8ba9\u4f4d\u7ed9 login_required sheet)",
            !inside,
        )
        // 过闸中途抛异常,计数也要归零
        runCatching {
            // runCatching swallows the exception thrown inside the gate. The next check expects
            // the gate count to be back to zero, so settle401Prompts returns true again.
            runBlocking<Unit> { store.asForegroundGate { throw IllegalStateException("夹具") } }
        }
        check(
            "\u8fc7\u95f8\u629b\u5f02\u5e38\u9000\u51fa\u540e:\u8ba1\u6570\u5f52\u96f6,\u8865\u8bb0\u649e 401 \u7167\u5e38\u5f39",
            store.settle401Prompts(),
        )

        val routeDest = pt(31.1, 121.1)
        val plainDest = pt(31.2, 121.2)
        // role = "route" is expected to travel on the token. A plain release to another
        // destination is expected to carry a null role.
        val routeVerdict = store.releaseAs("fixture-owner", home, routeDest, emptyList(), role = "route")
        check(
            "\u590d\u523b\u653e\u884c:\u786e\u8ba4\u51ed\u636e\u5e26 role=route",
            routeVerdict.vehicle == "moto" && routeVerdict.confirm?.role == "route",
        )
        check(
            "\u666e\u901a\u5bfc\u822a\u653e\u884c:\u786e\u8ba4\u51ed\u636e\u4e0d\u5e26 role",
            store.releaseAs("fixture-owner", home, plainDest, emptyList()).confirm?.role == null,
        )
        // Both keys use the same point and via list and differ only in the role argument. They are
        // expected to differ.
        check(
            "\u540c\u7ec8\u70b9:\u590d\u523b\u4e0e\u666e\u901a\u5bfc\u822a\u8d9f\u952e\u4e0d\u540c(\u4e0d\u6df7\u540c\u8d9f)",
            store.keyFor(AiPlanPt(routeDest.lat, routeDest.lon, "x"), emptyList(), "route") !=
                store.keyFor(AiPlanPt(routeDest.lat, routeDest.lon, "x"), emptyList()),
        )
        // okSend records each body's role and answers with a paid moto gate. Two confirms in the
        // order route then plain are expected to record ["route", null].
        val sentRoles = ArrayList<String?>()
        val okSend: suspend (MotoGateReqBody) -> Response<MotoGate> = { body ->
            sentRoles.add(body.role)
            Response.success(
                MotoGate("moto", limitToday = 20, remainingToday = 5, paid = true, calibratedDay = today),
            )
        }
        routeVerdict.confirm?.let { confirmWith("fixture-owner", it, send = okSend) }
        store.releaseAs("fixture-owner", home, plainDest, emptyList()).confirm?.let {
            confirmWith("fixture-owner", it, send = okSend)
        }
        check(
            "commit \u8bf7\u6c42\u4f53:\u590d\u523b\u5e26 role=route\u3001\u666e\u901a\u5bfc\u822a role \u4e3a\u7a7a",
            sentRoles == listOf("route", null),
        )
        // Encoded bodies: hold and settle bodies with role route must contain it. A plain hold
        // body must not contain the role key at all.
        val holdRoute = json.encodeToString(
            MotoGateReqBody.serializer(),
            MotoGateReqBody(home, work, kind = "navigate", hold = true, role = "route"),
        )
        val settleRoute = json.encodeToString(
            MotoGateReqBody.serializer(),
            MotoGateReqBody(home, work, kind = "navigate", settle = true, role = "route"),
        )
        val holdPlain = json.encodeToString(
            MotoGateReqBody.serializer(),
            MotoGateReqBody(home, work, kind = "navigate", hold = true),
        )
        check(
            "\u8bf7\u6c42\u4f53:\u8fc7\u95f8 hold / \u8865\u8bb0 settle \u5e26 role=route,\u666e\u901a\u5bfc\u822a\u6574\u4e2a\u4e0d\u51fa\u73b0 role",
            holdRoute.contains("\"role\":\"route\"") && settleRoute.contains("\"role\":\"route\"") &&
                !holdPlain.contains("role"),
        )
        // After a purge, one route trip and one plain trip are confirmed offline. Both are queued,
        // and queuedRoles() is expected to list their roles in that order.
        store.purgeAll()
        store.releaseAs("fixture-owner", home, pt(31.3, 121.3), emptyList(), role = "route").confirm?.let {
            confirmWith("fixture-owner", it)
        }
        store.releaseAs("fixture-owner", home, pt(31.4, 121.4), emptyList()).confirm?.let {
            confirmWith("fixture-owner", it)
        }
        check(
            "\u8865\u8bb0\u961f\u5217:\u590d\u523b\u90a3\u6761 role=route\u3001\u666e\u901a\u90a3\u6761 role \u4e3a\u7a7a",
            store.queuedRoles() == listOf("route", null),
        )
        // A replicate-bucket car verdict for a free account is expected to show the server message
        // verbatim as the body and to offer Upgrade. The same verdict with upgrade = false and
        // paid = true is expected to offer nothing.
        val replicateGate = MotoGate(
            "car", motoNeeded = true, paid = false, reason = "replicate_exhausted",
            message = "\u4eca\u5929 5 \u6b21\u590d\u523b\u7528\u5b8c\u4e86\u3002X", upgrade = true, bucket = "replicate",
        )
        val replicateVerdict = GateVerdict.from(replicateGate)
        check(
            "\u590d\u523b\u6876\u7528\u5b8c:\u6807\u9898\u300c\u4eca\u5929\u7684\u590d\u523b\u6b21\u6570\u5df2\u7528\u5b8c\u300d+ \u964d\u7ea7\u6c7d\u8f66 + \u6b63\u6587\u53d6\u670d\u52a1\u7aef message + \u514d\u8d39\u53f7\u6709\u5f00\u4f1a\u5458\u5165\u53e3",
            MotoGateCopy.title(replicateVerdict.reason) == "\u4eca\u5929\u7684\u590d\u523b\u6b21\u6570\u5df2\u7528\u5b8c" &&
                replicateVerdict.isCar &&
                MotoGateCopy.body(replicateVerdict) == "\u4eca\u5929 5 \u6b21\u590d\u523b\u7528\u5b8c\u4e86\u3002X" &&
                MotoGateCopy.secondary(replicateVerdict) is MotoGateCopy.Secondary.Upgrade &&
                MotoGateCopy.secondary(replicateVerdict.copy(upgrade = false, paid = true)) == null,
        )
        // The navigation counters (remaining 1) must stay separate from the nested replicate
        // counters (used 3, remaining 2). A legacy body without a bucket must decode with
        // replicate null.
        val bucketGate = json.decodeFromString(
            MotoGate.serializer(),
            "{\"vehicle\":\"moto\",\"charged\":true,\"usedToday\":1,\"limitToday\":2,\"remainingToday\":1,\"bucket\":\"replicate\",\"replicate\":{\"used\":3,\"limit\":5,\"remaining\":2}}",
        )
        val legacyGate = json.decodeFromString(MotoGate.serializer(), "{\"vehicle\":\"moto\",\"remainingToday\":2}")
        check(
            "\u95f8\u54cd\u5e94 bucket / replicate \u89e3\u5f97\u51fa;\u5bfc\u822a\u90a3\u7ec4\u6570\u4e0d\u88ab\u590d\u523b\u6570\u9876\u6389;\u8001\u54cd\u5e94\u7167\u5e38\u89e3\u7801",
            bucketGate.isReplicate && bucketGate.replicate?.used == 3 && bucketGate.replicate?.remaining == 2 &&
                bucketGate.remainingToday == 1 && !legacyGate.isReplicate && legacyGate.replicate == null,
        )
        // heldConfirm is expected to take the role from the gate's bucket: route for replicate,
        // null otherwise.
        check(
            "held \u7684\u590d\u523b\u54cd\u5e94 \u2192 \u51ed\u636e\u5e26 role=route;\u666e\u901a held \u2192 \u4e0d\u5e26",
            store.heldConfirm(
                MotoGate("moto", held = true, bucket = "replicate"), home, work, emptyList(),
            )?.role == "route" &&
                store.heldConfirm(MotoGate("moto", held = true), home, work, emptyList())?.role == null,
        )
        // Benefit lines are expected to be trimmed with empty entries dropped. A missing field is
        // expected to give MemberBenefitsCopy.FALLBACK, which must have five lines.
        val benefits = json.decodeFromString(
            AppConfigDto.serializer(),
            "{\"memberBenefits\":[\" \u7532 \",\"\",\"\u4e59\"]}",
        )
        val noBenefits = json.decodeFromString(AppConfigDto.serializer(), "{\"notice\":\"\"}")
        check(
            "/v1/config memberBenefits:\u4e0b\u53d1\u53d6\u4e0b\u53d1(\u53bb\u7a7a\u767d\u4e22\u7a7a\u4e32);\u7f3a\u5b57\u6bb5 / \u7a7a\u6570\u7ec4 \u2192 \u515c\u5e95\u4e94\u6761",
            MemberBenefitsCopy.lines(benefits.memberBenefits) == listOf("甲", "乙") &&
                MemberBenefitsCopy.lines(noBenefits.memberBenefits) == MemberBenefitsCopy.FALLBACK &&
                MemberBenefitsCopy.FALLBACK.size == 5,
        )
    } finally {
        // Runs even if a check throws. Local trip history from before the run is not restored,
        // only the raw limit pair saved before the first purge.
        store.purgeAll()
        store.setRawLimits(saved.first, saved.second)
    }
    // This check sits outside the try, so it confirms the restore itself and shows the saved
    // values in its label.
    check(
        "\u8dd1\u5b8c\u989d\u5ea6\u952e\u590d\u539f\u5230\u8dd1\u4e4b\u524d(free=${saved.first} paid=${saved.second})",
        store.rawLimits() == saved,
    )
    // Results are returned only when no exception escaped the script.
    return results
}

// ---- 闸门覆层夹具 ----
@Composable
fun MotoGateHarness(name: String) {
    // gateusage and gateusage0 skip the sheet and go to UsageHarness; gateusage0 shows the day
    // with the quota used up.
    val usage0 = name == "gateusage0"
    if (name == "gateusage" || usage0) {
        UsageHarness(withExhaustedDay = usage0)
        return
    }
    // DisposableEffect(Unit) sets the ban once on entry. Its onDispose is empty, so the ban stays
    // set after leaving the screen.
    if (name == "motogatebanned") {
        // 进程级封禁态,夹具进入时打开
        DisposableEffect(Unit) {
            SessionGate.debugSetBanned(true)
            onDispose {}
        }
    }
    // Each name builds a fixed verdict from a server-shaped MotoGate; the two engine names pass it
    // through forLocalEngineDown. An unknown name falls back to a login_required car verdict with
    // source LOGIN.
    val verdict: GateVerdict = when (name) {
        "gateengine" -> GateVerdict.from(
            MotoGate("moto", motoNeeded = true, limitToday = 2, remainingToday = 2),
        ).forLocalEngineDown()
        "gateenginecharged" -> GateVerdict.from(
            MotoGate("moto", motoNeeded = true, charged = true, usedToday = 1, limitToday = 2, remainingToday = 1,
                message = "本次使用 1 次摩托合规规划,今日剩 1 次"),
        ).forLocalEngineDown()
        "gatequota" -> GateVerdict.from(
            MotoGate("car", motoNeeded = true, usedToday = 2, limitToday = 2, remainingToday = 0, paid = false,
                reason = "quota_exhausted",
                message = "\u514d\u8d39\u8d26\u53f7\u6bcf\u5929\u6709 2 \u6b21\u6469\u6258\u5408\u89c4\u89c4\u5212(\u53bb\u7a0b\u3001\u56de\u7a0b\u5404\u7b97 1 \u6b21),\u4eca\u5929\u7684\u5df2\u7ecf\u7528\u5b8c\u4e86\u3002\u672c\u6b21\u5c06\u6309\u6c7d\u8f66\u8def\u7ebf\u5bfc\u822a,\u9014\u4e2d\u53ef\u80fd\u7ecf\u8fc7\u7981\u6469\u9ad8\u67b6\u6216\u9650\u884c\u8def\u6bb5,\u8bf7\u7559\u610f\u73b0\u573a\u6807\u5fd7\u3002",
                upgrade = true, upgradeLabel = "开通会员,每天 20 次"),
        )
        "gatereplicate" -> GateVerdict.from(
            MotoGate(
                vehicle = "car", motoNeeded = false, paid = false, reason = "replicate_exhausted",
                message = "免费账号每天可以复刻 1 条路线(进入导航算 1 次),今天的已经用完了,明天 0 点恢复。",
                upgrade = true, enforced = true,
                upgradeLabel = "开通会员,每天复刻 20 次",
                blocked = true, bucket = "replicate", replicate = GateBucketUsage(1, 1, 0),
            ),
        )
        "gatepeak" -> GateVerdict.from(
            MotoGate("car", motoNeeded = true, usedToday = 0, limitToday = 2, remainingToday = 2, paid = false,
                reason = "peak_reserved",
                message = "今天的摩托合规规划额度已经不多,剩下的优先留给会员。本次将按汽车路线导航,途中可能经过禁摩高架或限行路段,请留意现场标志。",
                upgrade = true, upgradeLabel = "开通会员,高峰优先"),
        )
        "gatequotapaid" -> GateVerdict.from(
            MotoGate("car", motoNeeded = true, usedToday = 20, limitToday = 20, remainingToday = 0, paid = true,
                reason = "quota_exhausted",
                message = "会员每天有 20 次摩托合规规划,今天的已经用完了,明天 0 点恢复。本次将按汽车路线导航,途中可能经过禁摩高架或限行路段,请留意现场标志。",
                upgrade = false),
        )
        "motogatebanned" -> MotoGateStore.bannedVerdict()
        else -> GateVerdict("car", "login_required", source = GateVerdict.Source.LOGIN)
    }
    // circuit holds the verdict currently shown, and null hides it. It starts from verdict, and
    // the reopen button copies verdict back.
    var circuit by remember { mutableStateOf<GateVerdict?>(verdict) }
    var last by remember { mutableStateOf("(sheet 打开中)") }
    // epoch counts calls of the fourth callback given to MotoGatePromptHost, and the results line
    // shows it with the last outcome.
    var epoch by remember { mutableIntStateOf(0) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("夹具 · $name", fontSize = 17.sp, color = AppColors.ink, fontWeight = FontWeight.SemiBold)
            WtCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Static card content with both vehicle icons.
                        Text("全时间基准 12.4 km · 3 小时 12 分", fontSize = 12.sp, color = AppColors.sub)
                        Icon(Icons.Filled.Moped, null, tint = AppColors.teal, modifier = Modifier.size(24.dp))
                    }
                    Icon(Icons.Filled.DirectionsCar, null, tint = AppColors.teal, modifier = Modifier.size(24.dp))
                }
            }
            Text("结果:$last · 重过闸 $epoch 次", fontSize = 12.sp, color = AppColors.sub)
            // The reopen button appears only after a callback has cleared circuit, and it resets
            // the outcome text.
            if (circuit == null) {
                WildSecondaryButton("再弹一次", {
                    circuit = verdict
                    last = "(sheet 打开中)"
                })
            }
        }
        // Arguments are positional. The first callback clears the sheet and records continuing
        // with verdict.vehicle, the second clears it and records closing without navigation, and
        // the third bumps epoch.
        MotoGatePromptHost(
            circuit,
            {
                circuit = null
                last = "继续导航(车型 ${verdict.vehicle})"
            },
            {
                circuit = null
                last = "关掉了(不起导航)"
            },
            { epoch++ },
        )
    }
}

@Composable
private fun UsageHarness(withExhaustedDay: Boolean) {
    // A charged moto gate with limit 2: 1 used and 1 left normally, or 2 used and 0 left for
    // gateusage0. The message changes to match.
    val gate = MotoGate(
        vehicle = "moto", motoNeeded = true, charged = true,
        usedToday = if (!withExhaustedDay) 1 else 2, limitToday = 2,
        remainingToday = if (!withExhaustedDay) 1 else 0,
        paid = false,
        message = if (withExhaustedDay) "本次使用 1 次摩托合规规划,今日次数已用完"
        else "本次使用 1 次摩托合规规划,今日剩 1 次",
    )
    // A single-leg plan whose totals equal that leg (18,400 m, 2,100 s), with the gate attached so
    // the review screen has usage data to display.
    val moto = NavSegmentPlan(
        legs = listOf(
            NavLeg(
                seq = 0, engine = "moto", road = "national", motoRule = "moto", restricted = true,
                from = "西湖区", to = "余杭区", distM = 18_400, durS = 2_100,
                reason = "途经限摩路段,已按摩托路线绕行",
                polyline = "120.12,30.30;120.10,30.36;120.05,30.42",
                key = "s:0",
            ),
        ),
        totalDistM = 18_400, totalDurS = 2_100,
        vehicle = "moto", routeRoad = "national",
        gate = gate,
    )
    // Every callback is a no-op, so this screen only displays the plan.
    SegmentReviewScreen(
        plan = moto, loading = false,
        onForce = { _, _ -> }, onStart = {}, onCancel = {},
        onMembership = {},
    )
}
