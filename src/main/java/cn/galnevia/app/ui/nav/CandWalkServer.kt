/*
 * Stubs the segment-plan endpoint and passes every other path to HoldFixtureServer. It decodes the
 * request body, waits, and loads the candidates3 fixture plan. A preview request (candidates set,
 * no via points) gets the fixture plan back with only its gate replaced. Otherwise one candidate
 * is chosen, its legs are switched to any forced road, adjacent legs on the same road are merged,
 * and the totals are recomputed. The object keeps no state between calls, so reset only logs.
 */
package cn.galnevia.app.ui.nav

import android.util.Log

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CandidateSet
import cn.galnevia.app.data.MotoGate
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavSegReqBody
import cn.galnevia.app.data.NavSegmentPlan

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.Buffer

// ---------------------------------------------------------------------------
// 多候选夹具：拦截 /v1/nav/segment-plan，按 candidates3 夹具回候选整单，
// 或按客户端 corridor / forceRoad 重出 legs；其余请求交给 HoldFixtureServer。
// ---------------------------------------------------------------------------
object CandWalkServer {
    private const val TAG = "wt-candwalk"

    /**
     * Builds a new gate on each call, so every reply carries MotoGateStore.today() as of that
     * request.
     */
    private fun getGate(): MotoGate = MotoGate(
        vehicle = "moto", motoNeeded = true,
        calibratedDay = MotoGateStore.today(),
    )

    fun reset() { Log.i(TAG, "reset") }

    fun handle(req: Request): Response? {
        val path = req.url.encodedPath
        if (!path.endsWith("/v1/nav/segment-plan")) return HoldFixtureServer.handle(req)   // /hold 等走原先

        // 解析请求体（候选 / 途经点 / forceRoad）
        val bodyStr = runCatching { req.body?.let { b -> val buf = Buffer(); b.writeTo(buf); buf.readUtf8() } ?: "" }.getOrDefault("")
        // If the body cannot be read, it becomes an empty string, which fails to decode and
        // returns a 400 stub reply.
        val body = runCatching { Api.json.decodeFromString(NavSegReqBody.serializer(), bodyStr) }.getOrNull()
            ?: return reply(req, 400, """{"error":"夹具:请求体解不出来"}""")
        val clientCorridor = body.corridor
        Log.i(TAG, "segment-plan candidates=${body.candidates} corridor=${clientCorridor.size} via=${body.via.size} force=${body.forceRoad} plan=${body.plan} hold=${body.hold}")

        Thread.sleep(700)   // 恒有 loading
        val plan = Api.json.decodeFromString(NavSegmentPlan.serializer(), candidatesResponseJson("candidates3"))

        // ① 候选预览（无途经点）：夹具整单原样回，只换过关条
        if (body.candidates && body.via.isEmpty()) {
            // The preview reply is the fixture as loaded; the body's corridor and forceRoad are
            // not applied here.
            val envelope = plan.copy(gate = getGate())
            return reply(req, 200, Api.json.encodeToString(NavSegmentPlan.serializer(), envelope))
        }

        val set = CandidateSet.from(plan)!!

        // ② 第二阶段定向出 legs：假定选定候选 = 客户端 corridor 命中那条（兜底首条）
        val chosen = set.items.find { it.corridor == clientCorridor && clientCorridor.isNotEmpty() }
            ?: set.items.first()
        // 按 forceRoad 把对应 leg 切 road（express 耗时 ×0.75，其余 ÷0.75）；多条命中取跨度最小者
        val forced = chosen.legs.mapIndexed { i, leg ->
            val fr = body.forceRoad.entries.mapNotNull { (legKey, r) -> span(legKey)?.let { span -> if (i in span) span to r else null } }
                .minByOrNull { it.first.last - it.first.first }?.second
            // Each leg takes the road from the narrowest forceRoad span that contains its index.
            // For example, with {"s:2-4": express, "s:3": local}, leg 3 takes local. A leg
            // switched to express from 600 s becomes 450 s, and one switched away from express
            // becomes 800 s. A leg already on the forced road keeps its duration.
            if (fr != null && fr != leg.road) leg.copy(road = fr, durS = if (fr == "express") (leg.durS * 0.75).toInt() else (leg.durS / 0.75).toInt())
            else leg
        }
        // 按 road 合并成连续段（相邻同 road 并）
        val merged = mutableListOf<NavLeg>()
        // idx holds the original index of the first leg in the current run. A merged run therefore
        // gets a key such as "s:2-4", in the same form that span parses.
        var idx = 0
        forced.forEachIndexed { i, leg ->
            val last = merged.lastOrNull()
            if (last != null && last.road == leg.road) {
                // A null polyline is dropped before joining, so the merged polyline has no empty
                // pieces.
                merged[merged.size - 1] = last.copy(to = leg.to, distM = last.distM + leg.distM, durS = last.durS + leg.durS,
                    polyline = listOfNotNull(last.polyline, leg.polyline).joinToString(";"),
                    key = "s:${idx}-${i}")
            } else {
                // A road change starts a new run: seq is renumbered to the merged position, while
                // the key keeps the original leg index.
                merged.add(leg.copy(seq = merged.size, key = "s:${i}")); idx = i
            }
        }
        // Totals are summed from the merged legs so forced durations show up; candidate
        // identity is cleared.
        val rebuilt = chosen.copy(legs = merged, totalDistM = merged.sumOf { it.distM }, totalDurS = merged.sumOf { it.durS },
            forceRoad = body.forceRoad.ifEmpty { null }, gate = getGate(),
            id = null, label = null, via = emptyList())
        return reply(req, 200, Api.json.encodeToString(NavSegmentPlan.serializer(), rebuilt))
    }

    // "s:a-b" 或 "s:idx" → IntRange
    private fun span(s: String): IntRange? {
        // "s:2-4" gives 2..4 and "s:3" gives 3..3. Any other count of numeric pieces gives null,
        // and that forceRoad entry never matches a leg.
        val parts = s.removePrefix("s:").split("-").mapNotNull { it.toIntOrNull() }
        return when (parts.size) { 1 -> IntRange(parts[0], parts[0]); 2 -> IntRange(parts[0], parts[1]); else -> null }
    }

    /**
     * The status message is "OK" for 200 and "Stub" otherwise. The body is sent as
     * application/json.
     */
    private fun reply(req: Request, code: Int, json: String): Response =
        Response.Builder().request(req).protocol(Protocol.HTTP_1_1).code(code).message(if (code == 200) "OK" else "Stub")
            .body(json.toResponseBody("application/json".toMediaType())).build()
}
