/*
 * Helpers behind the route detail screen's actions: starting navigation along a route, counting
 * one replication, and handing rating, check-in, reporting, blocking and code taps off to
 * coroutines. Navigation goes through startRunJoined or startRun. Each builds a SegmentPlan, shows
 * a toast and stops if no plan can be built, and otherwise passes the plan to navigateTo with a
 * callback that launches countReplicate. All screen state arrives as Compose MutableState holders
 * owned by the caller. The rating, reporting and blocking paths check ProfileStore login before
 * doing anything, and rate and doCheckin set their busy flag before launching.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReplicateBody
import cn.galnevia.app.data.ReplicateOutbox
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.navi.NearestJoin
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.SegmentPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/**
 * 调用 replicate 接口计一次复刻;返回是否可以继续:
 * 明确的 4xx 客户端错误(408/429 除外)返回 false,其余失败入 outbox 后返回 true。
 */
internal suspend fun countReplicate(
    detail: RouteDetail,
    context: Context,
    replicated: MutableState<Boolean>,
    replicateCount: MutableIntState,
): Boolean {
    // Once replicated is true, no request is sent, so repeated navigation starts are counted once
    // per state holder.
    if (replicated.value) return true
    return try {
        val res = Api.service.replicateRoute(
            detail.id,
            ReplicateBody(ProfileStore.nickname),
        )
        // The server's returned total replaces the local count instead of incrementing it.
        replicateCount.intValue = res.replicateCount
        replicated.value = true
        true
    } catch (e: CancellationException) {
        // 协程取消不能吞:继续往下跑会误 enqueue + 污染 replicated 状态。
        throw e
    } catch (e: Exception) {
        // Non-HTTP failures such as network errors give a null code and fall into the final
        // branch; for example 404 returns false, while 429 or a timeout is queued and returns
        // true.
        val code = (e as? HttpException)?.code()
        // 401 is checked on its own but ends the same way as the other rejected 4xx codes: nothing
        // is queued and replicated stays false.
        if (code == 401) {
            false
        } else if (code != null && code in 400..499 && code != 408 && code != 429) {
            // 4xx 客户端错误(408/429 除外)不入 outbox
            false
        } else {
            // 5xx / 网络异常 / 429 / 408:允许继续,交给 outbox 重试
            ReplicateOutbox.enqueue(context, detail.id)
            // Marking replicated after queueing stops later starts from queueing the same route
            // again.
            replicated.value = true
            true
        }
    }
}

/** 由路线详情生成导航计划并交给 navigateTo;没有路线图时提示无法导航。 */
internal fun startRun(
    detail: RouteDetail,
    context: Context,
    navigateTo: (SegmentPlan, onNavigationStarted: () -> Unit) -> Unit,
    scope: CoroutineScope,
    replicated: MutableState<Boolean>,
    replicateCount: MutableIntState,
    from: ReplicateApproach,
    aiTarget: AiPlanPt? = null,
) {
    // A null plan means the route has nothing to follow, so navigation is not started.
    val plan = SegmentPlan.fromRouteDetail(detail, from, aiTarget) ?: run {
        Toast.makeText(
            context,
            "这条路线只有文字描述,没有可以照着走的路线图,暂时不能直接导航",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // Counting waits until navigateTo invokes onNavigationStarted. The Boolean that countReplicate
    // returns is discarded here.
    navigateTo(plan) {
        scope.launch { countReplicate(detail, context, replicated, replicateCount) }
    }
}

/**
 * 接入点模式的导航启动入口:
 * 有定位时按接入点生成导航计划;没有定位时退化为从路线起点开始的 startRun。
 */
internal fun startRunJoined(
    context: Context,
    detail: RouteDetail,
    navigateTo: (SegmentPlan, onNavigationStarted: () -> Unit) -> Unit,
    scope: CoroutineScope,
    replicated: MutableState<Boolean>,
    replicateCount: MutableIntState,
    join: NearestJoin.Result,
    aiTarget: AiPlanPt? = null,
) {
    // 没拿到定位 = 走起点模式
    if (aiTarget == null) {
        // A missing aiTarget is treated as having no location, so the join result is dropped.
        Toast.makeText(context, "没拿到定位,已从路线起点开始导航", Toast.LENGTH_LONG).show()
        // The fallback starts from the route start with ReplicateApproach.Here(true) and passes no
        // aiTarget.
        startRun(detail, context, navigateTo, scope, replicated, replicateCount, ReplicateApproach.Here(true), null)
        return
    }
    val plan = SegmentPlan.fromRouteDetailJoined(detail, join, aiTarget) ?: run {
        Toast.makeText(context, "这条路线只有文字描述,没有可以照着走的路线图,暂时不能直接导航", Toast.LENGTH_LONG).show()
        return
    }
    navigateTo(plan) {
        scope.launch { countReplicate(detail, context, replicated, replicateCount) }
    }
}

/** 点赞/踩:需要登录,请求进行中时忽略。 */
internal fun rate(
    scope: CoroutineScope,
    rateBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    detail: RouteDetail,
    context: Context,
    replicateCount: MutableIntState,
    likeCount: MutableIntState,
    unlikeCount: MutableIntState,
    rating: Int,
) {
    // The flag is set before the coroutine launches, so a second tap before the request begins is
    // also ignored. The overload below receives rateBusy and owns clearing it.
    if (rateBusy.value) return // 请求进行中,忽略连点
    if (!ProfileStore.isLoggedIn()) {
        message.value = "赞、踩和收藏都记在你的账号下 —— 口碑一人一票,收藏夹可跨设备同步。登录后即可表态。"
        return
    }
    rateBusy.value = true
    scope.launch {
        // This calls the suspend overload, whose first parameter is RouteDetail; it is not
        // recursion.
        rate(detail, rating, context, replicateCount, likeCount, unlikeCount, message, rateBusy)
    }
}

/** 签到:置为忙碌后在协程里提交。 */
internal fun doCheckin(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    detail: RouteDetail,
    replicateCount: MutableIntState,
    checkedIn: MutableState<Boolean>,
    checkins: MutableState<List<Checkin>>,
    myFootprint: MutableState<Footprint?>,
    message: MutableState<String?>,
    refOverride: String? = null,
) {
    // The busy flag is raised synchronously, before the coroutine starts. checkinFlow receives the
    // flag as its last argument.
    busy.value = true
    scope.launch {
        // A null refOverride reaches checkinFlow as an empty string.
        checkinFlow(
            context, detail, refOverride.orEmpty(), replicateCount, checkedIn,
            checkins, myFootprint, message, busy,
        )
    }
}

/** 举报 / 拉黑都需要登录后才能提交。 */
internal fun reportUser(
    message: MutableState<String?>,
    reportReason: MutableState<String?>,
    reason: String,
) {
    if (!ProfileStore.isLoggedIn()) {
        message.value = "举报和拉黑需要登录后提交:一是便于我们核实处理,二是同一个人对同一内容只计一次举报,避免被恶意刷量。"
        return
    }
    // Only the chosen reason is stored in state; no request is sent here.
    reportReason.value = reason
}

/**
 * Login-gated wrapper that launches the suspend overload with the comment and check-in lists.
 * message is not passed into the overload.
 */
internal fun blockAuthor(
    scope: CoroutineScope,
    message: MutableState<String?>,
    detail: RouteDetail,
    context: Context,
    comments: MutableState<List<Comment>>,
    checkins: MutableState<List<Checkin>>,
    viaLabel: String,
    ref: String,
) {
    if (!ProfileStore.isLoggedIn()) {
        message.value = "举报和拉黑需要登录后提交:一是便于我们核实处理,二是同一个人对同一内容只计一次举报,避免被恶意刷量。"
        return
    }
    scope.launch {
        blockAuthor(detail, context, ref, viaLabel, comments, checkins)
    }
}

/** 选定接入点后的回调:清掉预览并启动导航。 */
private fun onJoinPicked(
    r: NearestJoin.Result,
    aiTarget: AiPlanPt?,
    joinPreview: MutableState<Triple<NearestJoin.Result, AiPlanPt?, Int>?>,
    cancelJoinNavigation: MutableState<Boolean>,
    context: Context,
    detail: RouteDetail,
    navigateTo: (SegmentPlan, onNavigationStarted: () -> Unit) -> Unit,
    scope: CoroutineScope,
    replicated: MutableState<Boolean>,
    replicateCount: MutableIntState,
) {
    // 先清掉 preview;aiTarget 缺失时 startRunJoined 会退化为 startRun。
    joinPreview.value = null
    // The cancel flag is reset before starting, so a cancellation left over from an earlier
    // preview does not carry into this run.
    cancelJoinNavigation.value = false
    startRunJoined(context, detail, navigateTo, scope, replicated, replicateCount, r, aiTarget)
}

/** 签到预览里点了签到码:关掉预览,再在协程里处理该码。 */
private fun onCheckinCode(
    scope: CoroutineScope,
    selectedCheckin: MutableState<Checkin?>,
    context: Context,
    c: Checkin,
    message: MutableState<String?>,
    code: String,
) {
    // The selection is cleared synchronously, so the preview closes before the code is processed.
    selectedCheckin.value = null
    scope.launch { checkinCodeCoroutine(context, c, code, message) }
}

/**
 * Works like onCheckinCode, but for a selected comment, and hands off to commentCodeCoroutine.
 */
private fun onCommentCode(
    scope: CoroutineScope,
    selectedComment: MutableState<Comment?>,
    context: Context,
    c: Comment,
    message: MutableState<String?>,
    code: String,
) {
    selectedComment.value = null
    scope.launch { commentCodeCoroutine(context, c, code, message) }
}
