/*
 * Serves canned replies for the moto-gate and segment-plan endpoints so that hold-then-commit
 * metering can be tested locally. handle reads the request body, picks a Kind from its flags and
 * builds a trip key from the end point and vias, then passes both to decide. decide reads and
 * updates the per-key Row map and the shared used counter under lock. It then posts the counter
 * and log updates to the main looper, because those fields are Compose state. Segment-plan replies
 * wrap the gate result in a fixed two-leg plan.
 */
package cn.galnevia.app.ui.nav

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MotoGate
import cn.galnevia.app.data.MotoGateReqBody
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavLegCapsule
import cn.galnevia.app.data.NavRoadSwitch
import cn.galnevia.app.data.NavSegReqBody
import cn.galnevia.app.data.NavSegTexts
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.NavVia

import java.util.Locale

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.Buffer

/**
 * 夹具:拦截 /v1/nav/moto-gate 与 /v1/nav/segment-plan,本机按 key 维护行状态机,
 * 返回罐装响应,用于测 hold-then-commit 计量。
 */
object HoldFixtureServer {
    private const val TAG = "wt-holdflow"

    /**
     * decide reads the mode on each request. REJECT refuses only hold and plain requests, while
     * LEGACY ignores the kind and charges only when the key has no row yet.
     */
    enum class Mode(val label: String) { HOLD("新服务端"), REJECT("次数用完"), LEGACY("老服务端") }

    // 行状态:没有行 / 占着(held)/ 已扣(charged)
    private enum class Row { NONE, HELD, CHARGED }
    // 请求类别:hold 占位、plain 普通规划、commit 确认扣次、settle 补记
    private enum class Kind { HOLD, PLAIN, COMMIT, SETTLE }

    var mode by mutableStateOf(Mode.HOLD)             // 测试面板切换
    var holds by mutableIntStateOf(0)                  // hold 请求计数
        private set
    var commits by mutableIntStateOf(0)                // commit 请求计数
        private set
    // 每次闸判定记一行日志
    val log = mutableStateListOf<String>()

    private val lock = Any()
    /**
     * rows, used and seq are read and written only inside synchronized(lock). used is a single
     * counter shared by every key, so LIMIT applies across all trips rather than per trip.
     */
    private val rows = HashMap<String, Row>()
    private var used = 0
    private var seq = 0
    /**
     * used is never capped. After a third charge, base reports usedToday 3 and remainingToday 0,
     * because it clamps (2 - 3) to zero.
     */
    private val LIMIT = 2
    // 拒绝时回的原因代码
    const val rejectCode = "quota_exhausted"

    // 计数与日志是 Compose 状态,投递到主线程更新
    private val main = Handler(Looper.getMainLooper())

    fun reset() {
        // The locked state is cleared first; the Compose fields and mode are then reset outside
        // the lock.
        synchronized(lock) { rows.clear(); used = 0; seq = 0 }
        mode = Mode.HOLD; holds = 0; commits = 0; log.clear()
    }

    /** 拦截器入口:命中则返回夹具响应;否则返回 null。 */
    fun handle(req: Request): Response? {
        val path = req.url.encodedPath
        // A missing body and a failed read both become an empty string, which the decoders below
        // reject, producing the 400 reply.
        val body = runCatching { req.body?.let { rb -> Buffer().also { rb.writeTo(it) }.readUtf8() } ?: "" }
            .getOrDefault("")
        when {
            path.endsWith("/v1/nav/moto-gate") -> {
                val b = runCatching { Api.json.decodeFromString(MotoGateReqBody.serializer(), body) }.getOrNull()
                    ?: return canned(req, 400, """{"error":"夹具:请求体解不出来"}""")
                // Flags are tested in the order commit, settle, hold, so a body with both commit
                // and hold set counts as COMMIT.
                val kind = when { b.commit -> Kind.COMMIT; b.settle -> Kind.SETTLE
                                  b.hold -> Kind.HOLD; else -> Kind.PLAIN }
                return canned(req, 200, Api.json.encodeToString(MotoGate.serializer(),
                    decide(kind, key(b.end.lat, b.end.lon, b.via.map { it.lat to it.lon }), via = "gate")))
            }
            // This endpoint only distinguishes hold from plain; commit and settle arrive only
            // through moto-gate.
            path.endsWith("/v1/nav/segment-plan") -> {
                val b = runCatching { Api.json.decodeFromString(NavSegReqBody.serializer(), body) }.getOrNull()
                    ?: return canned(req, 400, """{"error":"夹具:请求体解不出来"}""")
                Thread.sleep(600) // 模拟规划耗时
                val kind = if (b.hold) Kind.HOLD else Kind.PLAIN
                val gate = decide(kind, key(b.end.lat, b.end.lon, b.via.map { it.lat to it.lon }), via = "navseg")
                return canned(req, 200, Api.json.encodeToString(NavSegmentPlan.serializer(), skeletonPlan(gate)))
            }
        }
        // Returning null tells the caller the path is not handled here.
        return null
    }

    /**
     * Formats the end point and at most the first three vias to three decimals with Locale.US, so
     * the separator is a dot. For example, end 30.27412,120.07208 with no vias gives
     * "30.274,120.072", and points closer than that precision share one row.
     */
    private fun key(lat: Double, lon: Double, via: List<Pair<Double, Double>>) =
        (listOf(lat to lon) + via.take(3)).joinToString("|") { "%.3f,%.3f".format(Locale.US, it.first, it.second) }

    /**
     * A remaining count of 0 or below selects the used-up wording instead of the count.
     */
    private fun usage(remaining: Int) =
        if (remaining <= 0) "本次使用 1 次摩托合规规划,今日次数已用完"
        else "本次使用 1 次摩托合规规划,今日剩 $remaining 次"

    private fun decide(kind: Kind, key: String, via: String): MotoGate {
        // lock 内拼事件串,日志投递放 lock 外
        var msg: String
        val gate = synchronized(lock) {
            val r = rows[key] ?: Row.NONE
            // Each branch yields the gate plus a short event label for the log line.
            val g = when {
                // 次数用完:只拒 hold / plain;commit、settle 照常走下面的分支
                mode == Mode.REJECT && (kind == Kind.HOLD || kind == Kind.PLAIN) ->
                    base(key).copy(vehicle = "car", usedToday = 2, remainingToday = 0,
                        motoNeeded = true, reason = rejectCode,
                        message = "免费账号每天有 2 次摩托合规规划(去程、回程各算 1 次),今天的已经用完了。本次将按汽车路线导航,途中可能经过禁摩高架或限行路段,请留意现场标志。") to "拒绝:次数用完"
                // 老服务端:不认 hold,无行当场扣
                mode == Mode.LEGACY ->
                    if (r == Row.NONE) charge(key) to "老服务端当场扣"
                    else base(key) to "老服务端:同趟不再扣"
                // hold:不扣。无行→占着;已占→仍占;已扣过→不占不扣
                kind == Kind.HOLD -> when (r) {
                    // A first hold only records HELD and leaves used unchanged; the charge happens
                    // later on commit.
                    Row.NONE -> { rows[key] = Row.HELD
                        base(key).copy(held = true) to "占着(held,不扣)" }
                    Row.HELD -> base(key).copy(held = true) to "仍占着(held)"
                    Row.CHARGED -> base(key) to "同趟已扣过(不占、不扣)"
                }
                // commit:每趟最多扣一次。无行→直接扣;占着→转已扣;已扣→不再扣
                kind == Kind.COMMIT -> when (r) {
                    // A commit with no prior hold still charges, so one hold followed by two
                    // commits costs exactly one use.
                    Row.NONE -> charge(key) to "没有行 → 按补记扣"
                    Row.HELD -> charge(key) to "占位转已扣"
                    Row.CHARGED -> base(key) to "重复确认(不再扣)"
                }
                // settle:补记。无行→扣且不带提示文案;已有行→不再记
                kind == Kind.SETTLE ->
                    if (r == Row.NONE) charge(key).copy(message = "") to "补记"
                    else base(key) to "补记:同趟已记"
                // plain:无行当场扣;已有行不再扣
                else -> if (r == Row.NONE) charge(key) to "当场扣"
                        else base(key) to "同趟不再扣"
            }
            // seq counts every decision, including rejections, so log lines are numbered in lock
            // order.
            seq++
            val billed = if (g.first.charged && g.first.message.isNotEmpty()) " · ${g.first.message}" else ""
            // The usage message is appended only when this call charged and the message is
            // non-empty. Settle blanks its message, so settle lines carry no suffix.
            msg = "#$seq ${kind.name.lowercase()}($via) → ${g.second}$billed"
            g.first
        }
        // Logging and posting happen after the lock is released, so main-thread work never runs
        // while the lock is held.
        Log.i(TAG, msg)
        main.post {
            if (kind == Kind.HOLD) holds++
            if (kind == Kind.COMMIT) commits++
            log.add(msg)
        }
        return gate
    }

    /**
     * The usage figures come from the shared used counter, not from the key's row.
     */
    private fun base(key: String) = MotoGate(vehicle = "moto", tripKey = key,
        usedToday = used, limitToday = LIMIT, remainingToday = (LIMIT - used).coerceAtLeast(0),
        paid = false, serverDay = MotoGateStore.today(), limitFree = 2, limitPaid = 10)
    /**
     * Called only from inside decide's lock. Starting from used 0, it sets used to 1 and reports
     * one remaining.
     */
    private fun charge(key: String): MotoGate {
        rows[key] = Row.CHARGED; used += 1
        return base(key).copy(charged = true, message = usage(LIMIT - used))
    }

    // 两段骨架方案,basis 随闸结果是否为汽车翻转
    private fun skeletonPlan(g: MotoGate): NavSegmentPlan {
        // Legs, vias and switches are fixed. Only vehicle, degraded, reason and the embedded gate
        // depend on g.isCar.
        val legs = listOf(
            NavLeg(0, "moto", "national", true, true, "西湖区", "余杭区", 21400, 2900,
                "途经限摩路段,按摩托路线规划", "120.07,30.27;120.03,30.42", false, "s:0", "moto", "moto",
                NavLegCapsule("按摩托走", "ok"), "sub"),
            NavLeg(1, "car", "express", false, false, "余杭区", "德清县", 38000, 1900,
                "个别收费站可能禁止摩托通行,请以现场标志为准", "120.03,30.42;119.97,30.54", true, "s:1", "car", "moto",
                NavLegCapsule("按摩托走", "ok"), "sub"))
        // degraded is null rather than false when the gate did not fall back to car.
        return NavSegmentPlan(
            legs = legs,
            via = listOf(NavVia(30.42, 120.03, "余杭区", 0, "national")),
            totalDistM = 59400, totalDurS = 4800,
            vehicle = if (g.isCar) "car" else "moto", routeRoad = "national",
            switches = listOf(NavRoadSwitch(0, 30.42, 120.03, 21400, "express", "余杭区")),
            degraded = if (g.isCar) true else null,
            reason = if (g.isCar) "今天的摩托合规规划次数已用完,本次按汽车路线规划" else null,
            gate = g,
            texts = NavSegTexts(
                header = "每段按摩托路线规划,例外的段会标出原因。到了换段点会自动切到下一段,你不用做任何操作。",
                disclaimer = "限摩城区等规定可能调整,以现场标志为准。选择走高速的路段,违规风险由骑手自行承担。"),
        )
    }

    /**
     * Builds an HTTP/1.1 JSON response with message "OK" for 200 and "Stub" for every other code.
     */
    private fun canned(req: Request, code: Int, json: String) = Response.Builder()
        .request(req).protocol(Protocol.HTTP_1_1).code(code).message(if (code == 200) "OK" else "Stub")
        .body(json.toResponseBody("application/json".toMediaType())).build()
}
