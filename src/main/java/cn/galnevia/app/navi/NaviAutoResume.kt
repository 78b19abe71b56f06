/*
 * Resumes a navigation session that was saved before the app went away, from the current position
 * to the saved destination, trying at most once per saved record. `run` reads and immediately
 * clears the saved seed, then rules out cases that need no location. It shows a top banner the
 * rider can cancel, takes one location fix and rebuilds a plan. After a short cancel window it
 * starts a `NaviController` and waits, with a time limit, for its start or fail callback. `run`
 * and `cancelPending` share the `banner` and `cancelled` fields, and `run` checks `cancelled`
 * after each suspension so a tap on "不用了" stops it quietly.
 */
package cn.galnevia.app.navi

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.diag.CrashHandler
import cn.galnevia.app.diag.Diag
import cn.galnevia.app.diag.DiagNaviKilled
import cn.galnevia.app.diag.DiagNaviResume
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.diag.DiagStage
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.BackgroundKillReminder
import cn.galnevia.app.ui.common.KillReminderRules
import cn.galnevia.app.ui.common.TopNotice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

object NaviAutoResume {
    /** MainActivity intent 标志:带它的 Intent = 自续导。 */
    const val EXTRA = "resumeNavi"

    /** 接续失败时统一的用户可见提示文案。 */
    const val FALLBACK_TEXT = "导航已结束,请回到地图重新发起"

    /** 等横幅真正显示出来的上限。 */
    private const val VISIBLE_WAIT_MS = 6_000L
    /** 等导航页启动回调的整体上限;兜底靠它,不会永远悬着。 */
    private const val RESULT_WAIT_MS = 90_000L

    /**
     * Set only after a seed is found and cleared in the `finally` block, so a second `run` call
     * while one is in progress returns at once.
     */
    @Volatile private var running = false
    /**
     * Shared with `cancelPending`; whichever side nulls it first is the one that dismisses it.
     */
    @Volatile private var banner: TopNotice.Action? = null
    /**
     * Reset just before the banner is shown, so a cancel from an earlier attempt does not carry
     * over.
     */
    @Volatile private var cancelled = false
    /** 接续起来、页面跑着的那台。 */
    private var controller: NaviController? = null

    /** 有没有还在新鲜窗口内的待接续导航。 */
    fun hasPending(ctx: Context): Boolean {
        // Only reads the record; unlike `run`, it does not clear it.
        val s = NaviResumeStore.read(ctx) ?: return false
        return NaviResumeRules.fresh(s, System.currentTimeMillis())
    }

    @Volatile var debugHere: AiPlanPt? = null

    /**
     * 读出待接续的导航并尝试从当前位置接着导航到原终点。
     * 不论成败,结束时都会撤下横幅并收口 outcome(没建到 outcome 时直接撤掉接续态)。
     */
    suspend fun run(act: Activity) {
        // 防重入
        if (running) return
        // Returns before the `try`, so with no seed neither `running` nor
        // `NaviResumeState.resuming` is touched.
        val seed = NaviResumeStore.read(act) ?: return
        running = true
        NaviResumeState.resuming = true
        var outcome: ResumeOutcome? = null
        try {
            val committedHere = NaviResumeStore.committedHere(seed)
            // 消费:取出即清,失败也不复活(自续导最多尝试一次)。
            NaviResumeStore.clear(act)
            val mark = NaviExit.last(act)
            val late = DiagNaviKilled.late(seed, mark, committedHere, System.currentTimeMillis())
            if (late != null) Diag.failLate(DiagStage.NAVI_KILLED, late.reason, late.atMs, late.account, CrashHandler.Screen.NAVI)
            // 退出记录只在 seed 存档之后才作数。
            val markForCompare = if (mark != null && mark.atMs >= seed.savedAtMs) mark else null
            val killedBySystem = KillReminderRules.killedBySystem(markForCompare?.reason, markForCompare?.description)
            // Built before the first early return, so every return after this point still settles
            // it as false in `finally`.
            outcome = ResumeOutcome(killedBySystem, { bySystem, resumed ->
                BackgroundKillReminder.noteKilled(act, bySystem, resumed)
                if (resumed) BackgroundKillReminder.noteResumed(act)
            }) { NaviResumeState.resuming = false }
            // 已经在导航就不打扰。
            if (NaviCompanion.navigating) return
            // 不用定位就能判否的先判。
            val accountId = ProfileStore.accountId.orEmpty()
            NaviResumeRules.preVerdict(seed, System.currentTimeMillis(), accountId, mark)?.let {
                DiagNaviResume.reason(it)?.let { r -> Diag.fail(DiagStage.NAVI_RESUME, r) }
                NaviDebug.note("续导:不续($it)")
                return
            }

            cancelled = false
            // Provisional start of the cancel window; it is replaced by the banner's own
            // `visibleAtMs` once that is set.
            var shownAt = SystemClock.elapsedRealtime()
            banner = TopNotice.showAction(
                "正在接着导航到「${seed.destName}」…",
                "不用了",
            ) { cancelPending() }

            // 拿当前位置,上限 10 秒。
            val here = LastFix.locateOnce(act, 10_000L)
            // A cancel during the location wait ends the run silently, with no fallback toast.
            if (cancelled) return
            if (here == null) {
                Diag.fail(DiagStage.NAVI_RESUME, DiagReason.NO_LOCATION)
                fallback(act, "拿不到当前位置"); return
            }
            if (NaviDebug.available) Log.i("galnevia", "续导:当前位置 ${here.lat},${here.lon} → 终点 ${seed.endLat},${seed.endLon}")

            // Repeats the judgement with the real position, which `preVerdict` could not use.
            val verdict = NaviResumeRules.verdict(seed, System.currentTimeMillis(), accountId, here.lat, here.lon)
            if (verdict != NaviResumeRules.Verdict.RESUME) {
                NaviDebug.note("续导:不续($verdict)")
                return
            }

            // 把当前位置当起点重算到原终点。
            val built = buildPlan(seed, AiPlanPt(here.lat, here.lon, "我的位置"))
            if (cancelled) return
            val plan = built.plan
            if (plan == null) {
                // 被扣次闸挡下的不再记失败诊断。
                if (!built.gated) DiagNaviResume.reason(built.failure)?.let { Diag.fail(DiagStage.NAVI_RESUME, it) }
                fallback(act, built.why); return
            }
            // 等横幅真正显示出来(有上限),再按显示时刻给「不用了」留出时间。
            val action = banner
            // Polls every 50 ms for at most 6 s from `shownAt`. For example, if the banner reports
            // being visible after 1.2 s, the loop ends then and `shownAt` moves to that moment.
            while (action != null && action.visibleAtMs == 0L && SystemClock.elapsedRealtime() - shownAt < VISIBLE_WAIT_MS) delay(50)
            if (action != null) action.visibleAtMs.takeIf { it > 0L }?.let { shownAt = it }
            // Remaining time for the rider to tap "不用了", counted from when the banner became
            // visible; it is only delayed when positive.
            val held = NaviResumeRules.cancelWaitMs(shownAt, SystemClock.elapsedRealtime())
            if (held > 0) delay(held)
            if (cancelled) return
            // Navigation may have started elsewhere during the location, planning and cancel
            // waits.
            if (NaviCompanion.navigating) {
                NaviDebug.note("续导:重算期间已经在导航了 → 不续")
                return
            }

            NaviDebug.note("续导:从当前位置重算到原终点(途经 ${plan.resumeVia?.size ?: 0} 个,汽车=${seed.car})")
            val ctl = NaviController(plan)
            ctl.diagResume = true
            val startDone = CompletableDeferred<Unit>()
            // A successful start settles the outcome as resumed before the `finally` block's
            // `settle(false)` runs.
            ctl.onStarted = {
                controller = null
                NaviDebug.note("续导:导航页起来了,提示「已为你接着导航到」")
                outcome?.settle(true)
                Toast.makeText(act, "已为你接着导航到「${seed.destName}」", Toast.LENGTH_LONG).show()
                startDone.complete(Unit)
            }
            // A failed start shows the fallback toast and settles the outcome as not resumed.
            ctl.onFailed = { msg -> controller = null; fallback(act, msg); outcome?.settle(false); startDone.complete(Unit) }
            controller = ctl
            ctl.start(act)

            // Once the start is requested, the banner goes away, so a later `cancelPending` finds
            // no banner and does nothing.
            banner?.let { TopNotice.dismiss(it) }
            banner = null
            // 等启动回调(成功或失败),超时即放手。
            withTimeoutOrNull(RESULT_WAIT_MS) { startDone.await() }
        } finally {
            banner?.let { TopNotice.dismiss(it) }
            banner = null
            running = false
            // If no outcome was built, the resuming flag is cleared here directly.
            outcome?.settle(false) ?: run { NaviResumeState.resuming = false }
        }
    }

    /** 骑手在横幅上点「不用了」:无条件收手,不兜底不提示。 */
    fun cancelPending() {
        // With no banner showing, either before it appears or after the start, the tap is ignored.
        val b = banner ?: return
        cancelled = true
        banner = null
        TopNotice.dismiss(b)
        NaviDebug.note("续导:骑手点了「不用了」→ 作废")
    }

    /** 失败统一兜底:记下原因,提示原文案;页面在关或已在导航就不提示。 */
    private fun fallback(act: Activity, why: String) {
        NaviDebug.note("续导:没续上($why)→ 退回原提示")
        // No toast while the activity is closing or once another navigation is running.
        if (act.isFinishing || NaviCompanion.navigating) return
        Toast.makeText(act, FALLBACK_TEXT, Toast.LENGTH_LONG).show()
    }

    /**
     * 从当前位置重算到原终点:汽车模式→单段;未登录→整条一段;登录→按分段规划,
     * 要新扣次时挡下(gated)。
     */
    private suspend fun buildPlan(seed: NaviResumeSeed, here: AiPlanPt): Built {
        val end = seed.end
        val kept = NaviResumeRules.remainingVia(seed)
        // Car mode makes one segment; logged out makes one segment through the kept via points;
        // logged in uses the segmented planner.
        val plan = when {
            seed.car -> SegmentPlan.single(here, end, "汽车模式,整条一次跑完", seed.avoidCongestion).copy(vehicleHint = "car", userCarMode = true)
            !ProfileStore.isLoggedIn() -> SegmentPlan(
                start = here, points = kept + end, types = (kept + end).map { RoadType.ANY },
                avoidCongestion = seed.avoidCongestion, segmentNote = "这次没分出段,整条一次跑完")
            else -> {
                // Only a seed with `routeKind` set passes the role "route" and its `routeRef` to
                // the planner.
                val kind = if (seed.routeKind) "route" else null
                val tripVia = NaviResumeRules.tripViaOf(seed)
                val leg = NavPlanner.segmentPlan(
                    here, end, kept,
                    avoidCongestion = seed.avoidCongestion,
                    role = kind, routeRef = if (kind != null) seed.routeRef else null,
                    tripVia = tripVia, resume = true, tripEnd = seed.tripEnd,
                )
                val p = leg.plan
                // The failure travels back with the default `why` text.
                if (p == null) return Built(null, failure = leg.failure)
                // 接续要新扣次或摩托不可用时挡下。
                if (MotoGateStore.resumeNeedsNewCharge(p.gate))
                    return Built(null, "这一趟要新扣次或摩托不可用(vehicle=${p.gate?.vehicle} held=${p.gate?.held} charged=${p.gate?.charged} reason=${p.gate?.reason})",
                        gated = true)
                // The gate result is stored under a key made from the end point, via points, role
                // and trip via points.
                p.gate?.let { MotoGateStore.calibrate(it, MotoGateStore.keyFor(end, kept, kind, tripVia)) }
                SegmentPlan.fromSegmentPlan(here, end, p, emptyMap(), seed.avoidCongestion)
            }
        }
        // 把原会话的来源信息和关键点带回新计划;没有关键点时为 null。
        val back = seed.keyVia.map { AiPlanPt(it.lat, it.lon) }.takeIf { it.isNotEmpty() }
        return Built(plan.copy(
            sourceRouteId = seed.sourceRouteId, sourceRouteTitle = seed.sourceRouteTitle,
            rallyRideId = seed.rallyRideId, rallyToEnd = seed.rallyToEnd,
            quietExit = seed.quietExit, arrivalTag = seed.arrivalTag,
            routeKind = seed.routeKind,
            routeRef = seed.routeRef,
            resumeVia = kept,
            keyVia = back,
        ))
    }

    /** 重算结果:要么可用的计划,要么失败原因;gated=被扣次闸挡下。 */
    private class Built(val plan: SegmentPlan?, val why: String = "重新规划失败", val failure: ApiFailure? = null, val gated: Boolean = false)
}
