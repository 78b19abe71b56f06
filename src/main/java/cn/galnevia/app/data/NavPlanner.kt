/*
 * Plans a route split into legs: it builds a request body from endpoints, via points, road forcing
 * and trip flags, sends it to the segment-planning endpoint, and turns the response or any
 * transport error into a Result. segmentPlan is the entry point. With quiet401 it runs inside
 * MotoGateStore.asForegroundGate, uses the quiet endpoint, and on a 401 expires the session token
 * taken before the call. retoggle and restore call segmentPlan again with the current plan's
 * gateway and corridor, and retoggle also returns the force map to keep. The role values decide
 * which trip fields reach the body.
 */
package cn.galnevia.app.data

import android.util.Log

import cn.galnevia.app.diag.DiagRoutePlan
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.ApiFailure

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * 分段骨架规划入口：组装请求体、调用 Api.service 的分段规划接口，并把结果或失败包装成 [Result]。
 */
object NavPlanner {

    /**
     * Every Result built here sets exactly one of plan and failure; the other is null.
     */
    data class Result(val plan: NavSegmentPlan?, val failure: ApiFailure?)

    /**
     * Builds a failure with no server fields. The status is null for transport errors and the
     * response code otherwise.
     */
    private fun local(status: Int?, message: String): ApiFailure = ApiFailure(status, message, emptyMap())

    /** 进山段标记：requestBody 据此剥离 tripVia/resume/tripEnd。 */
    const val ROLE_APPROACH = "approach"
    /** 整线分段模式：只有此 role 才透传 routeRef。 */
    const val ROLE_ROUTE = "route"

    /** 仅在请求候选且没有途经点时才要候选。 */
    internal fun wantsCandidates(requested: Boolean, via: List<AiPlanPt>): Boolean = requested && via.isEmpty()

    /** 组装请求体：非 approach 时 preferForce；仅 role 为空时可要候选；仅 route 模式带 routeRef；
     *  approach 段不带 tripVia/resume/tripEnd。 */
    internal fun requestBody(
        start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>, forceRoad: Map<String, String>,
        plan: String?, avoidCongestion: Boolean, motoDown: Boolean, candidates: Boolean,
        corridor: List<NavCorridorPt>, role: String?, routeRef: String?,
        plateNumber: String? = null,   // 车牌号，可空
        tripVia: List<GatePt> = emptyList(),
        resume: Boolean = false,
        tripEnd: GatePt? = null,
    ): NavSegReqBody {
        // preferForce is true for every role except approach, and that includes a null role.
        val entirely = role != ROLE_APPROACH
        // Example: role "approach" with resume true and a tripEnd gives empty tripVia, resume
        // false, tripEnd null, candidates false and routeRef null. Example: role null, candidates
        // true and no via points gives candidates true.
        return NavSegReqBody(
            start, end, via, forceRoad, plan, avoidCongestion, motoDown,
            preferForce = entirely,
            candidates = if (role == null) wantsCandidates(candidates, via) else false,
            corridor = corridor, role = role,
            // 只有 route 模式带清洗后的 routeRef，其余模式为 null
            routeRef = RouteRef.clean(routeRef).let { if (role == ROLE_ROUTE) it else null },
            plateNumber = plateNumber,
            tripVia = if (role == ROLE_APPROACH) emptyList() else tripVia,
            resume = resume && role != ROLE_APPROACH,
            tripEnd = tripEnd.takeIf { resume && role != ROLE_APPROACH },   // 与 resume 同时生效
        )
    }

    /** 车辆详情中的车牌非空且校验通过时原样返回，否则 null。 */
    internal fun plateParam(detail: VehicleDetail?): String? =
        detail?.plate?.takeIf { it.isNotEmpty() && VehicleDetailRules.isPlateValid(it) }

    /** 组装用车牌：资料中首辆车 id → VehicleDetailStore 缓存 → plateParam。 */
    internal fun currentPlate(): String? =
        plateParam(ProfileStore.profile.vehicles.firstOrNull()?.id?.let(VehicleDetailStore::get))

    /**
     * 分段规划(对外)：quiet401 时经 MotoGateStore.asForegroundGate 包裹并走静默接口，否则直接请求。
     */
    suspend fun segmentPlan(
        start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt> = emptyList(),
        forceRoad: Map<String, String> = emptyMap(), plan: String? = null,
        avoidCongestion: Boolean = false, quiet401: Boolean = false, candidates: Boolean = false,
        corridor: List<NavCorridorPt> = emptyList(), role: String? = null, routeRef: String? = null,
        tripVia: List<GatePt> = emptyList(),
        resume: Boolean = false,
        tripEnd: GatePt? = null,
    ): Result = if (quiet401) {
        // Only the quiet path is wrapped, and it passes quiet401 = true so segmentPlanOnce picks
        // the quiet endpoint.
        MotoGateStore.asForegroundGate {
            segmentPlanOnce(start, end, via, forceRoad, plan, avoidCongestion, true, candidates, corridor, role, routeRef, tripVia, resume, tripEnd)
        }
    } else {
        segmentPlanOnce(start, end, via, forceRoad, plan, avoidCongestion, false, candidates, corridor, role, routeRef, tripVia, resume, tripEnd)
    }

    private suspend fun segmentPlanOnce(
        start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>,
        forceRoad: Map<String, String>, plan: String?, avoidCongestion: Boolean,
        quiet401: Boolean, candidates: Boolean, corridor: List<NavCorridorPt>,
        role: String?, routeRef: String?,
        tripVia: List<GatePt>, resume: Boolean, tripEnd: GatePt?,
    ): Result {
        // Read fresh on every request, so a retry reflects the gate state at that moment.
        val motoDown = MotoGateStore.localMotoDownAwaiting()
        val body = requestBody(
            start, end, via, forceRoad, plan, avoidCongestion, motoDown, candidates,
            corridor, role, routeRef, currentPlate(),
            tripVia, resume, tripEnd,
        )
        // Taken before the call so that a 401 expires the token this request was built with.
        val tok = ProfileStore.sessionToken   // 请求前的会话 token 快照
        val t0 = System.nanoTime()
        return try {
            val r = if (quiet401) Api.service.navSegmentPlanQuiet(body) else Api.service.navSegmentPlan(body)
            // hadToken is true only for a non-null, non-empty token. The duration is nanoseconds
            // divided by 1,000,000, so 1,500,000,000 ns reports 1500 ms.
            DiagRoutePlan.report(r, hadToken = !tok.isNullOrEmpty(), legCount = r.body()?.legs?.size, durMs = ((System.nanoTime() - t0) / 1_000_000).toInt())
            // 静默请求遇到 401 时让发请求所用的 token 失效
            if (quiet401 && r.code() == 401) Api.expireSession(tok, false)
            // 204 is checked first. It counts as successful, so without this check it would fall
            // through to the body branch and report "empty response" instead of "cannot split this
            // route".
            when {
                r.code() == 204 -> Result(null, local(204, "该路线算不出分段"))
                // Any non-2xx code becomes a failure built from the response, with a generic
                // fallback message.
                !r.isSuccessful -> Result(null, cn.galnevia.app.ui.common.apiFailure(r, "分段规划失败,请稍后再试"))
                else -> r.body()?.takeIf { it.legs.isNotEmpty() }?.also {
                    // A missing body or a body with no legs is treated as an empty response. Its
                    // failure keeps the real code, for example 200.
                    Log.i("galnevia", "分段骨架: ${it.legs.size} 腿 / ${it.via.size} 途经点 / ${it.totalDistM / 1000}km / 车型 ${it.vehicle} / 降级 ${it.degraded == true} / 家族 ${it.gateway}${if (candidates) " / 候选 ${it.candidates?.size ?: 0} 条" else ""}")
                }?.let { Result(it, null) }
                    ?: Result(null, local(r.code(), "空响应"))
            }
        } catch (e: CancellationException) {
            // This must come before the generic catch because it is an Exception subclass.
            // Catching it there would turn coroutine cancellation into an ordinary failure Result.
            throw e   // 取消不吞，继续抛出
        } catch (e: Exception) {
            Log.w("galnevia", "分段骨架失败: ${e.javaClass.simpleName}: ${e.message}")
            DiagRoutePlan.transportFailure(e)
            // Maps the exception type to a message with a null status. For example, a timeout
            // gives "request timed out" and an unknown host gives "no network".
            Result(null, local(null, when (e) {
                is SocketTimeoutException -> "请求超时"; is UnknownHostException -> "无网络"; else -> "网络错误"
            }))
        }
    }

    /**
     * 把 seq 对应的腿在高速/国道间切换后重规划。
     * 返回 (下一份 forceRoad, 本次 Result)；新方案未被 SegForce.adopted 采纳时沿用原 force。
     */
    suspend fun retoggle(
        current: NavSegmentPlan, force: Map<String, String>, base: Map<String, String>,
        start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>, seq: Int, express: Boolean,
        avoidCongestion: Boolean = false,
        role: String? = null, routeRef: String? = null,
    ): Pair<Map<String, String>, Result> {
        // If no leg has this seq, no request is sent and the force map comes back unchanged with a
        // failure.
        val leg = current.legs.firstOrNull { it.seq == seq } ?: return force to Result(null, local(null, "没有这条腿"))
        // The leg key falls back to seq as text, so seq 3 with a null key toggles "3".
        val nextForce = SegForce.toggled(force, base, leg.key ?: seq.toString(), if (express) "express" else "national")
        // The current gateway is sent as the plan parameter. quiet401 and candidates stay false.
        val r = segmentPlan(start, end, via, nextForce, current.gateway, avoidCongestion, role = role, routeRef = routeRef, corridor = current.corridor)
        val adopted = r.plan?.let { SegForce.adopted(it, nextForce) }
        // When there is no plan or SegForce.adopted returns null, the previous force is kept, so
        // the caller does not persist a toggle that did not take effect.
        return (adopted ?: force) to r
    }

    /**
     * 还原推荐：清空 force，按当前 gateway 与 corridor 重规划。
     */
    suspend fun restore(
        current: NavSegmentPlan, start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>, avoidCongestion: Boolean = false,
        role: String? = null, routeRef: String? = null,
    ): Result = segmentPlan(start, end, via, emptyMap(), current.gateway, avoidCongestion, role = role, routeRef = routeRef, corridor = current.corridor)
}
