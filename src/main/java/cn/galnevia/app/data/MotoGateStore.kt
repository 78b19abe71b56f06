/*
 * Keeps a persisted per-account State of quotas, per-trip server answers, committed trip keys, a
 * retry queue and recently confirmed credential ids. update is the only path that changes it: it
 * swaps the whole immutable snapshot under a lock and writes it to SharedPreferences as JSON.
 * checkOnline calibrates State from the server answer, and releaseAs reads the same State when the
 * network fails. A moto release carries a TripConfirm that confirmAs later commits; when that
 * fails, countLocally charges the ride and the queue holds it for flush. init must run first, or
 * updates stay in memory only.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import cn.galnevia.app.navi.NaviEngine
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import retrofit2.Response

/**
 * 摩托合规闸门(POST v1/nav/moto-gate)的本机一侧。
 *
 * 过闸:联网时带 hold 请服务端判车型并占住一次额度,结论写回本机(每人每日额度 + 每趟结论);
 * 断网时按本机记下的额度与同趟结论放行或拒绝([releaseAs])。
 * 放行摩托时发一张确认凭据 [TripConfirm];导航真正开始后用它 commit 扣次([confirm]),
 * 送不到就进补记队列,之后每次有请求成功时带 settle 补发([flush])。
 */
object MotoGateStore {
    private const val TAG = "MotoGate"
    private const val PREFS = "galnevia_moto_gate"
    /**
     * Server-issued daily limits are stored as plain ints next to the JSON state, and 0 means none
     * was ever issued.
     */
    private const val K_FREE = "limit_free"
    private const val K_PAID = "limit_paid"
    private const val K_STATE = "state"

    /** 服务端没下发过额度时的兜底。 */
    private const val DEFAULT_FREE = 2
    private const val DEFAULT_PAID = 10

    /** 经过点上限:超出的等距取。 */
    private const val MAX_VIA = 3

    /** 同一张凭据在这段时间内确认过就不再发。 */
    private const val CONFIRM_DEDUPE_MS = 15 * 60 * 1000L

    /** 确认送不到时的重试间隔。 */
    private val RETRY_DELAYS = listOf(1_000L, 3_000L, 8_000L)

    /**
     * Quota days are Beijing calendar days whatever the device time zone, so today() changes at
     * midnight in that zone.
     */
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    /**
     * SupervisorJob keeps one failed background confirm or flush from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until init, and update skips persisting while it is null.
     */
    private var prefs: SharedPreferences? = null

    /** 发给导航的确认凭据:谁的、哪一趟、哪天发的。 */
    @Serializable
    data class TripConfirm(
        val owner: String?,
        val key: String,
        val start: GatePt,
        val end: GatePt,
        val via: List<GatePt> = emptyList(),
        val role: String? = null,
        val routeRef: String? = null,
        val day: String,
        val issuedAt: Long,
        val id: String = UUID.randomUUID().toString(),
    )

    /** 确认的结果:[note] 为服务端用量句;[answered] 为服务端答复了这次 commit。 */
    data class ConfirmResult(val note: String?, val answered: Boolean)

    /** 一个人某天的本机额度(服务端校准或本机扣出来的)。 */
    @Serializable
    private data class Quota(
        val day: String,
        val limit: Int,
        val remaining: Int,
        val paid: Boolean,
        val enforced: Boolean = true,
    )

    /** 服务端对某一趟的结论;[paid] 为判的那一刻是不是会员。 */
    @Serializable
    private data class Trip(val gate: MotoGate, val day: String)

    /**
     * trips and committed are keyed by owner|key and quotas by owner alone. Entries from earlier
     * days stay until overwritten or purgeAll, so readers compare the stored day with today().
     */
    @Serializable
    private data class State(
        val quotas: Map<String, Quota> = emptyMap(),
        val trips: Map<String, Trip> = emptyMap(),
        // owner|key of trips committed today (locally or by the server).
        val committed: Map<String, String> = emptyMap(),
        val queue: List<TripConfirm> = emptyList(),
        // credential id -> time it was confirmed
        val confirmedIds: Map<String, Long> = emptyMap(),
    )

    /**
     * Readers take this snapshot without the lock, and every write goes through update.
     */
    @Volatile private var state = State()
    private val lock = Any()

    private var rawFree = 0
    private var rawPaid = 0

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        rawFree = p.getInt(K_FREE, 0)
        rawPaid = p.getInt(K_PAID, 0)
        // A missing or undecodable state string starts from an empty State instead of failing
        // init.
        state = p.getString(K_STATE, null)
            ?.let { runCatching { Api.json.decodeFromString(State.serializer(), it) }.getOrNull() } ?: State()
    }

    /**
     * f runs under the lock on the latest snapshot, so two updates cannot overwrite each other;
     * the result is then persisted with apply.
     */
    private fun update(f: (State) -> State) {
        synchronized(lock) {
            state = f(state)
            prefs?.edit()?.putString(K_STATE, Api.json.encodeToString(State.serializer(), state))?.apply()
        }
    }

    // ── 额度 ───────────────────────────────────────────────────────────────

    /** 免费每日次数(服务端下发过用下发的)。 */
    val freeLimit: Int get() = rawFree.takeIf { it > 0 } ?: DEFAULT_FREE
    /** 会员每日次数。 */
    val paidLimit: Int get() = rawPaid.takeIf { it > 0 } ?: DEFAULT_PAID

    /** 本机存的服务端额度(0 = 没下发过)。 */
    fun rawLimits(): Pair<Int, Int> = rawFree to rawPaid

    /**
     * These limits live outside State, so purgeAll leaves them in place.
     */
    fun setRawLimits(free: Int, paid: Int) {
        rawFree = free; rawPaid = paid
        prefs?.edit()?.putInt(K_FREE, free)?.putInt(K_PAID, paid)?.apply()
    }

    /** 北京时间的今天(ISO 日期)。额度按这个日历日重置。 */
    fun today(): String = LocalDate.now(zone).toString()

    // ── 趟键 ───────────────────────────────────────────────────────────────

    // About 200 m: a destination that jitters by a few metres stays the same trip.
    private fun cell(v: Double): Long = (v * 500).roundToLong()

    /** 趟键:终点 + 经过点(不含起点),复刻与普通导航分开。 */
    fun keyOf(end: GatePt, via: List<GatePt>, role: String? = null): String =
        buildString {
            // The route: prefix gives replicated routes their own bucket, so a replicate and an
            // ordinary navigation to the same end get different keys.
            if (role == MotoGate.ROLE_ROUTE) append("route:")
            // Each coordinate is rounded to 1/500 degree. For example, end (31.2304, 121.4737)
            // gives 15615,60737, each via point appends ;lat,lon in the same form, and the start
            // never enters the key.
            append(cell(end.lat)).append(',').append(cell(end.lon))
            for (v in via) append(';').append(cell(v.lat)).append(',').append(cell(v.lon))
        }

    /**
     * An explicit tripVia wins; otherwise the capped via list is used, which matches the key
     * checkOnline builds.
     */
    fun keyFor(end: AiPlanPt, via: List<AiPlanPt>, role: String? = null, tripVia: List<GatePt> = emptyList()): String =
        keyOf(GatePt(end.lat, end.lon), tripVia.ifEmpty { capVia(via).map { GatePt(it.lat, it.lon) } }, role)

    /** 经过点超过 [MAX_VIA] 个时等距取 [MAX_VIA] 个(含首尾)。 */
    fun capVia(via: List<AiPlanPt>): List<AiPlanPt> {
        if (via.size <= MAX_VIA) return via
        // Index i maps to i·(size−1)/2 rounded down. For example, 7 points keep indices 0, 3 and
        // 6, and 4 points keep 0, 1 and 3.
        return (0 until MAX_VIA).map { i -> via[(i * (via.size - 1).toDouble() / (MAX_VIA - 1)).toInt()] }
    }

    private fun pt(p: AiPlanPt) = GatePt(p.lat, p.lon)

    // ── 结论 ───────────────────────────────────────────────────────────────

    /** 账号被封:本机直接给出的结论,不起任何导航。 */
    fun bannedVerdict(): GateVerdict =
        GateVerdict(vehicle = "car", reason = "account_banned", source = GateVerdict.Source.BANNED)

    /**
     * Car-shaped like bannedVerdict but with the LOGIN source, and no network call is made.
     */
    private fun loginVerdict(): GateVerdict =
        GateVerdict(vehicle = "car", reason = "login_required", source = GateVerdict.Source.LOGIN)

    /** 用服务端结论校准当前账号的本机额度;带 [key] 时同时记下这一趟的结论。 */
    fun calibrate(g: MotoGate, key: String? = null) {
        // Without a signed-in account nothing is calibrated.
        val owner = ProfileStore.accountId ?: return
        calibrateAs(owner, g, key)
    }

    fun calibrateAs(owner: String, g: MotoGate, key: String? = null) {
        // An unenforced gate is observation mode: whatever it says, nothing is denied locally.
        val day = g.calibratedDay.ifEmpty { g.serverDay.ifEmpty { today() } }
        // The day falls back from calibratedDay to serverDay to the local today(). Limits are
        // overwritten only when the server sends a positive value, and a null side keeps the
        // stored one.
        if ((g.limitFree ?: 0) > 0 || (g.limitPaid ?: 0) > 0) {
            setRawLimits(g.limitFree ?: rawFree, g.limitPaid ?: rawPaid)
        }
        update { s ->
            var next = s
            // A quota is recorded only for a positive server limit or an unenforced gate, so
            // releaseAs can see observation mode; otherwise the previous quota stays.
            if (g.limitToday > 0 || !g.enforced) {
                next = next.copy(quotas = next.quotas + (owner to Quota(day, g.limitToday, g.remainingToday, g.paid, g.enforced)))
            }
            if (key != null) {
                next = next.copy(trips = next.trips + ("$owner|$key" to Trip(g, day)))
                // A moto trip the server already charged is marked committed for that day, so
                // releaseAs releases it again without issuing a new credential.
                if (g.charged && !g.isCar) next = next.copy(committed = next.committed + ("$owner|$key" to day))
            }
            next
        }
    }

    /**
     * 断网时的本机判定。先看同一趟的服务端结论,再看本机额度;额度内放行摩托并发确认凭据。
     * 放行本身不扣次,也不入队:扣次发生在导航开始后的 [confirmAs]。
     */
    fun releaseAs(
        owner: String, from: GatePt, to: GatePt, via: List<GatePt>,
        role: String? = null, isPaid: Boolean = MembershipStore.isPaid(), routeRef: String? = null,
    ): GateVerdict {
        val today = today()
        val key = keyOf(to, via, role)
        val s = state
        val release = GateVerdict(vehicle = "moto", paid = isPaid, source = GateVerdict.Source.RELEASED)
        fun credential() = TripConfirm(owner, key, from, to, via, role, routeRef, today, System.currentTimeMillis())
        // Only today's server answer for this exact owner and trip key is reused; answers from
        // earlier days are ignored.
        val trip = s.trips["$owner|$key"]?.takeIf { it.day == today }
        if (trip != null) {
            val g = trip.gate
            // A trip answer that matches none of these branches, including the paid-rider
            // exemption below, falls through to the committed and quota checks.
            when {
                // The last server answer for this trip was a refusal with a reason.
                g.isCar && g.enforced && g.reason.isNotBlank() -> {
                    // A refusal on the free tier does not bind a rider who is paid now.
                    if (!(g.reason == "quota_exhausted" && !g.paid && isPaid)) {
                        // The local denial keeps the server's reason but recomputes upgrade and
                        // paid against the rider's current membership.
                        return GateVerdict.from(g, GateVerdict.Source.LOCAL_DENIED)
                            .copy(upgrade = g.upgrade && !isPaid, paid = isPaid)
                    }
                }
                // Charged as moto already: nothing left to settle.
                !g.isCar && g.charged -> return release
                // Held but never confirmed: ride again with a fresh credential.
                !g.isCar && g.held -> return release.copy(confirm = credential())
                // The server said this trip was already counted.
                !g.isCar && g.usedToday > 0 && !g.held -> return release
            }
        }
        // A trip already committed today is released without a credential, so it is not charged
        // twice.
        if (s.committed["$owner|$key"] == today) return release
        val q = s.quotas[owner]
        val limit: Int
        val remaining: Int
        when {
            q == null -> {
                // With no quota recorded yet, the rider is assumed to have a full day at the
                // default limit for the current tier.
                limit = if (isPaid) paidLimit else freeLimit
                remaining = limit
            }
            // Observation mode carries over the day change.
            !q.enforced -> return release.copy(confirm = credential())
            // A zero counted on the free tier does not bind a rider who is paid now.
            !q.paid && isPaid -> return release.copy(confirm = credential())
            // A quota from an earlier day resets to its stored limit: limit 2 and remaining 0
            // yesterday gives remaining 2 today. A stored limit of 0 falls back to the tier
            // default.
            q.day != today -> {
                limit = q.limit.takeIf { it > 0 } ?: if (isPaid) paidLimit else freeLimit
                remaining = limit
            }
            else -> { limit = q.limit; remaining = q.remaining }
        }
        // For example, a free quota for today with limit 2 and remaining 0 ends here in a car
        // verdict that flags motoNeeded and offers an upgrade to unpaid riders.
        if (remaining <= 0) {
            return GateVerdict(
                vehicle = "car", reason = "quota_exhausted", upgrade = !isPaid, paid = isPaid,
                limitToday = limit, remainingToday = 0, motoNeeded = true,
                source = GateVerdict.Source.LOCAL_DENIED,
            )
        }
        // remainingToday reports the count before this ride, because the release does not
        // decrement it.
        return release.copy(limitToday = limit, remainingToday = remaining, confirm = credential())
    }

    /** 服务端占住(held)的摩托结论才发确认凭据;复刻桶的凭据带 role=route。 */
    fun heldConfirm(
        g: MotoGate, from: GatePt, to: GatePt, via: List<GatePt>,
        owner: String? = ProfileStore.accountId, role: String? = null, routeRef: String? = null,
    ): TripConfirm? {
        // Only a moto answer the server is holding gets a credential, so charged or car answers
        // get null.
        if (!g.held || g.isCar) return null
        // An explicit role wins; otherwise a replicate answer goes into the route bucket, matching
        // keyOf's prefix.
        val r = role ?: if (g.isReplicate) MotoGate.ROLE_ROUTE else null
        return TripConfirm(owner, keyOf(to, via, r), from, to, via, r, routeRef, today(), System.currentTimeMillis())
    }

    /** 过闸:封禁 / 未登录本机直接答;否则联网判,联网不成按本机额度判。 */
    suspend fun check(start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>, role: String?, routeRef: String?): GateVerdict {
        // The ban check comes before the login check, so a banned account gets the banned verdict
        // even when signed out.
        if (SessionGate.banned) return bannedVerdict()
        if (!ProfileStore.isLoggedIn) return loginVerdict()
        return checkVerdict(start, end, via, role ?: "", routeRef ?: "", emptyList(), false)
    }

    /** 联网过闸(hold),结论写回本机;送不到时退回本机判定。 */
    suspend fun checkOnline(
        start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>, role: String?, routeRef: String?,
        tripVia: List<GatePt>, resume: Boolean,
    ): GateVerdict {
        // Without an account id this returns the login verdict instead of calling the server.
        val owner = ProfileStore.accountId ?: return loginVerdict()
        val r = role?.takeIf { it.isNotEmpty() }
        val ref = routeRef?.takeIf { it.isNotEmpty() }
        // The key uses tripVia when given, while the request's via field is always the capped
        // list, so the key and the body can carry different points.
        val gateVia = tripVia.ifEmpty { capVia(via).map(::pt) }
        val key = keyOf(pt(end), gateVia, r)
        val body = MotoGateReqBody(
            start = pt(start), end = pt(end), via = capVia(via).map(::pt), kind = "navigate",
            clientDay = today(), hold = true, clientMotoUnavailable = localMotoDownAwaiting(),
            role = r, routeRef = ref, tripVia = tripVia, resume = resume,
        )
        val resp = try {
            // Counted as a foreground gate, so a 401 from a concurrent flush does not raise the
            // session-expired prompt.
            asForegroundGate { Api.service.motoGate(body) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled caller is not treated as offline.
            throw e
        } catch (e: Exception) {
            Log.i(TAG, "gate offline: ${e.javaClass.simpleName}")
            return releaseAs(owner, pt(start), pt(end), gateVia, r, routeRef = ref)
        }
        val g = resp.body()
        return when {
            resp.isSuccessful && g != null -> {
                // The trip answer and quota are stored before returning, so a later offline check
                // of the same trip can reuse them.
                calibrateAs(owner, g, key)
                val v = GateVerdict.from(g)
                // Blocked or car verdicts carry no credential, and a moto verdict gets one only
                // when the server holds it.
                if (v.blocked || v.isCar) v else v.copy(confirm = heldConfirm(g, pt(start), pt(end), gateVia, owner, r, ref))
            }
            resp.code() == 401 -> loginVerdict()
            // Only the account_banned envelope code marks the session banned; any other 403 falls
            // through to the local decision.
            resp.code() == 403 && Api.envelopeCode(resp.errorBody()?.string().orEmpty()) == "account_banned" -> {
                SessionGate.markBanned(true)
                bannedVerdict()
            }
            else -> releaseAs(owner, pt(start), pt(end), gateVia, r, routeRef = ref)
        }
    }

    /** 分段规划带回的闸结论;没有闸时为 null。 */
    fun verdictForSegPlan(
        sp: NavSegmentPlan, start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>, role: String?, routeRef: String?,
    ): GateVerdict? {
        // A plan without a gate gives no verdict, and the plan's gate is not calibrated into State
        // here.
        val g = sp.gate ?: return null
        val v = GateVerdict.from(g)
        if (v.blocked || v.isCar) return v
        // Unlike checkOnline, the credential's via is always the capped list, and owner takes
        // heldConfirm's default of the current account.
        return v.copy(confirm = heldConfirm(g, pt(start), pt(end), capVia(via).map(::pt), role = role, routeRef = routeRef))
    }

    /**
     * 需要摩托时等导航引擎鉴权出结果([onWait] 先让界面显示等待);本机拿不到摩托就改判
     * 引擎不可用([GateVerdict.forLocalEngineDown])。
     */
    suspend fun awaitEngine(v: GateVerdict, onWait: () -> Unit = {}): GateVerdict {
        // Car verdicts that do not need a moto pass straight through without waiting.
        if (v.isCar && !v.motoNeeded) return v
        // Waits only while auth is still unknown and the engine has not initialised, and onWait
        // runs just before that wait.
        if (NaviEngine.auth == NaviEngine.Auth.UNKNOWN && !NaviEngine.inited) {
            onWait()
            awaitEngineInit()
        }
        return if (NaviEngine.motoEngine == NaviEngine.MotoEngine.UNAVAILABLE) v.forLocalEngineDown() else v
    }

    /** 本机摩托引擎确定不可用(等鉴权出结果后判)。 */
    suspend fun localMotoDownAwaiting(): Boolean {
        cn.galnevia.app.data.localMotoDownAwaiting()
        return NaviEngine.motoEngine == NaviEngine.MotoEngine.UNAVAILABLE
    }

    /** 接续导航若要新扣次(服务端占了新的一次)或被判汽车,就不自动接续。 */
    fun resumeNeedsNewCharge(g: MotoGate?): Boolean {
        g ?: return false
        // A null gate means nothing new to charge. An enforced car answer or a fresh hold both
        // stop auto-resume, while an unenforced car answer does not.
        return (g.isCar && g.enforced) || g.held
    }

    // ── 确认扣次 ───────────────────────────────────────────────────────────

    /** 导航开始后确认扣次;返回服务端用量句。 */
    suspend fun confirm(t: TripConfirm): String? =
        confirmAs(ProfileStore.accountId, t, MembershipStore.isPaid(), RETRY_DELAYS, { Api.service.motoGateConfirm(it) }) {}.note

    /** 后台确认,用量句回来时交给 [onNote]。 */
    fun confirmInBackground(t: TripConfirm, onNote: (String) -> Unit) {
        // Launched on the IO supervisor scope, so this returns before the confirm is sent.
        scope.launch { cn.galnevia.app.data.confirmInBackground(t, onNote) }
    }

    /**
     * commit 一张凭据:凭据不是 [owner] 的不发;[CONFIRM_DEDUPE_MS] 内确认过的不再发;
     * 传输失败按 [delays] 重试,仍失败就本机扣一次并进补记队列([onQueued]);
     * 服务端明确拒绝(4xx)不重试也不入队。
     */
    suspend fun confirmAs(
        owner: String?, t: TripConfirm, paidNow: Boolean, delays: List<Long>,
        send: suspend (MotoGateReqBody) -> Response<MotoGate>, onQueued: () -> Unit,
    ): ConfirmResult {
        // A credential issued for another account, or any credential while signed out, is dropped
        // without a network call.
        if (owner == null || t.owner != owner) return ConfirmResult(null, false)
        val now = System.currentTimeMillis()
        val seen = state.confirmedIds[t.id]
        // For example, a credential confirmed 10 minutes ago is skipped, while one confirmed 16
        // minutes ago is sent again.
        if (seen != null && now - seen < CONFIRM_DEDUPE_MS) return ConfirmResult(null, false)
        // A credential already waiting in the queue is left for flush.
        if (state.queue.any { it.id == t.id }) return ConfirmResult(null, false)
        // The id is recorded before sending and stale ids are pruned in the same update, so a
        // second confirm of this credential during the retries is dropped.
        update { it.copy(confirmedIds = it.confirmedIds.filterValues { at -> now - at < CONFIRM_DEDUPE_MS } + (t.id to now)) }
        val body = bodyOf(t).copy(commit = true)
        for ((i, wait) in delays.withIndex()) {
            // With the default delays, the tries wait 1 s, 3 s and 8 s; a leading 0 sends the
            // first try at once.
            if (i > 0 || wait > 0) delay(wait)
            val r = try {
                send(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.i(TAG, "confirm try ${i + 1} failed: ${e.javaClass.simpleName}")
                // A transport error moves on to the next delay.
                continue
            }
            val g = r.body()
            // On success the trip is recalibrated and marked committed for the credential's day.
            // The usage sentence is returned only when the server says it charged and the message
            // is non-blank.
            if (r.isSuccessful && g != null) {
                calibrateAs(owner, g, t.key)
                update { it.copy(committed = it.committed + ("$owner|${t.key}" to t.day)) }
                return ConfirmResult(g.message.takeIf { g.charged && it.isNotBlank() }, true)
            }
            // A definite answer from the server (refused, expired session…) is not retried.
            if (r.code() in 400..499) return ConfirmResult(null, false)
        }
        // Reached when every try failed in transport or got a 5xx or empty successful body. The
        // ride is then charged locally and queued for flush.
        countLocally(owner, t, paidNow)
        update { it.copy(queue = it.queue + t) }
        onQueued()
        return ConfirmResult(null, false)
    }

    // The confirm did not reach the server: the ride still counts against today's local quota.
    private fun countLocally(owner: String, t: TripConfirm, paidNow: Boolean) {
        val today = today()
        update { s ->
            val q = s.quotas[owner]
            // The stored quota is reused only if it is for today and the same tier. For example, a
            // free quota today with remaining 2 drops to 1, while yesterday's quota restarts at
            // freeLimit − 1.
            val limit = q?.takeIf { it.day == today && it.paid == paidNow }?.limit ?: if (paidNow) paidLimit else freeLimit
            val left = q?.takeIf { it.day == today && it.paid == paidNow }?.remaining ?: limit
            s.copy(
                quotas = s.quotas + (owner to Quota(today, limit, (left - 1).coerceAtLeast(0), paidNow, q?.enforced ?: true)),
                committed = s.committed + ("$owner|${t.key}" to t.day),
            )
        }
    }

    /**
     * clientDay and at come from when the credential was issued, not from now, so a late commit or
     * settle refers to the original day.
     */
    private fun bodyOf(t: TripConfirm) = MotoGateReqBody(
        start = t.start, end = t.end, via = t.via, kind = "navigate", clientDay = t.day,
        at = java.time.Instant.ofEpochMilli(t.issuedAt).toString(), role = t.role, routeRef = t.routeRef,
    )

    // ── 补记队列 ───────────────────────────────────────────────────────────

    private var flushJob: Job? = null

    /** 有补记就排一次 [flush](任何请求成功时都会踢一下)。 */
    fun kickFlush() {
        // The cheap checks run outside the lock, and the lock only prevents launching a second
        // flush while one is active.
        val me = ProfileStore.accountId ?: return
        if (state.queue.none { it.owner == me }) return
        synchronized(lock) {
            if (flushJob?.isActive == true) return
            flushJob = scope.launch { runCatching { cn.galnevia.app.data.kickFlush() } }
        }
    }

    /** 把当前账号的补记逐条带 settle 补发;送不到就停,下次再来。 */
    suspend fun flush() {
        val me = ProfileStore.accountId ?: return
        // Entries are sent in queue order, and other accounts' entries stay queued. The loop stops
        // at the first transport failure or 5xx and leaves the rest for the next kick.
        for (t in state.queue.filter { it.owner == me }) {
            val r = try {
                Api.service.motoGateConfirm(bodyOf(t).copy(settle = true))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return
            }
            // A 401 stops the flush with the entry kept, and the expiry prompt is raised only when
            // no foreground gate is in flight.
            if (r.code() == 401) {
                if (settle401Prompts()) SessionExpiry.flag()
                return
            }
            // Answered (accepted or refused): either way the entry is done.
            if (r.isSuccessful || r.code() in 400..499) {
                // A refusal body is calibrated too when it parses.
                r.body()?.let { calibrateAs(me, it, t.key) }
                update { it.copy(queue = it.queue.filterNot { q -> q.id == t.id }) }
            } else return
        }
    }

    fun queueSize(): Int = state.queue.size

    /** 队列里 commit 条目的条数。 */
    fun queuedConfirms(): Int = state.queue.size

    fun queuedRoles(): List<String?> = state.queue.map { it.role }

    /**
     * The number of foreground gate calls in flight, which may overlap.
     */
    private val foreground = AtomicInteger(0)

    /** 前台过闸在飞时,补记撞 401 不弹「登录已过期」(让位给 login_required 的说明)。 */
    fun settle401Prompts(): Boolean = foreground.get() == 0

    /** 把 [block] 记为前台过闸;无论怎么结束计数都归位。 */
    suspend fun <T> asForegroundGate(block: suspend () -> T): T {
        foreground.incrementAndGet()
        try {
            return block()
        } finally {
            foreground.decrementAndGet()
        }
    }

    /** 调试一行:当前账号的本机余量与队列。 */
    fun debugSummary(): String {
        // Without a signed-in account the most recently written quota is shown.
        val q = ProfileStore.accountId?.let { state.quotas[it] } ?: state.quotas.values.lastOrNull()
        // Shows dashes for remaining and limit when no quota has been recorded.
        return "本地余量 ${q?.remaining ?: "-"}/${q?.limit ?: "-"} · ${q?.day ?: "未校准"} · 队列 ${state.queue.size}"
    }

    /** 清空本机的额度、结论与补记。 */
    fun purgeAll() {
        // Only State is reset, so the stored raw limits survive.
        update { State() }
    }
}
