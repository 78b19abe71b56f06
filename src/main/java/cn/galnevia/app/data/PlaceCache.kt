package cn.galnevia.app.data

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Regeocode at-most-one discipline.
 *
 * At most one regeo request is in flight per cache at any time. The singleton owns
 * the single inflight request; every consumer joins it (awaits its one round trip) or,
 * if a fresh result is already cached, short-circuits without a request. A result is
 * valid for `MAX_AGE_MS`; two independent rulers apply:
 *  - city ruler: > 10 min staleness → refresh.
 *  - display ruler: ≤ 200 m from the last regeo point and ≤ 10 min old → reuse, a
 *    request already in flight → join, else refresh. A local cap keeps
 *    display-driven requests to ≤ 1 per minute.
 *  - failure cooldown: after any regeo failure no new request is started until
 *    `FAIL_COOLDOWN_MS` has passed or the network is reported back. In-flight joins
 *    still serve a late success; only new fetches are blocked.
 *
 * Invariant: at most ONE coroutine reaches the fetch closure at a time — every state
 * mutation that decides "absent vs absent" runs under the mutex, and joiners await
 * the one inflight fetch rather than starting their own.
 */
class PlaceCache(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val fetch: suspend (Double, Double) -> RegeoOutcome,
    private val log: (String) -> Unit = {},
) {
    companion object {
        const val MAX_AGE_MS = 10 * 60_000L
        const val DISPLAY_RADIUS_M = 200.0
        const val DISPLAY_MIN_GAP_MS = 60_000L
        /** Minimum time between a regeo failure and the next allowed attempt. */
        const val FAIL_COOLDOWN_MS = 60_000L

        val shared: PlaceCache by lazy {
            // SupervisorJob keeps one failed fetch from cancelling the scope and every later
            // request.
            PlaceCache(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                { SystemClock.elapsedRealtime() },
                { lat, lon -> regeoOutcome(lat, lon) },
                { Log.i("galnevia", "startfix $it") })
        }
    }

    @Volatile private var inflight: Deferred<Entry?>? = null
    @Volatile var last: Entry? = null
        private set
    @Volatile private var displaySentAtMs: Long? = null
    @Volatile private var failedAtMs: Long? = null
    @Volatile var sendCount: Int = 0
        private set
    private val mutex = Mutex()

    data class Entry(val place: RegeoPlace, val lat: Double, val lon: Double,
                     val atMs: Long)

    enum class Ruler(val tag: String) { CITY("city"), DISPLAY("display") }

    /** Non-suspend city read: fresh result or absent. */
    fun cityHit(): RegeoPlace? {
        val e = last ?: return null
        // Exactly MAX_AGE_MS old still counts as fresh.
        return if (now() - e.atMs <= MAX_AGE_MS) e.place else null
    }

    /** Non-suspend display read: a fix ≤ 200 m away AND ≤ 10 min old, else absent.
     * The 10-min ceiling is a hard cap — a cache older than MAX_AGE_MS is never
     * shown, even if displacement is tiny (mirror of cityHit). */
    fun displayHit(lat: Double, lon: Double): RegeoPlace? {
        val e = last ?: return null
        if (now() - e.atMs > MAX_AGE_MS) return null
        return if (TrackMath.haversine(e.lat, e.lon, lat, lon) <= DISPLAY_RADIUS_M) e.place else null
    }

    /** City ruler: > 10 min staleness or nothing cached → refresh (join inflight).
     * Out-of-China coordinates are refused locally. */
    suspend fun city(lat: Double, lon: Double): RegeoPlace? {
        cityHit()?.let { return it }
        // Out-of-box coordinates return before joining, so they never wait on another caller's
        // request.
        if (!ChinaBBox.contains(lat, lon)) return null
        // A request already in flight serves the caller instead of a fresh round trip.
        awaitInflight { cityHit() }?.let { return it }
        if (inCooldown()) {
            log("regeo skip ruler=${Ruler.CITY.tag} why=cooldown")
            return null
        }
        startOrJoin(lat, lon, Ruler.CITY).await()
        return cityHit()
    }

    /** Display ruler: reuse last unless moved > 200 m from the regeo point or stale;
     * a request already in flight is joined. At most one display-driven request per
     * minute. */
    suspend fun display(lat: Double, lon: Double): RegeoPlace? {
        displayHit(lat, lon)?.let { return it }
        if (!ChinaBBox.contains(lat, lon)) return null
        awaitInflight { displayHit(lat, lon) }?.let { return it }
        if (inCooldown()) {
            log("regeo skip ruler=${Ruler.DISPLAY.tag} why=cooldown")
            return null
        }
        displaySentAtMs?.let { if (now() - it < DISPLAY_MIN_GAP_MS) {
            log("regeo skip ruler=${Ruler.DISPLAY.tag} why=ratelimit"); return null } }
        // Stamped before the request, so the one-per-minute cap counts attempts, failed ones
        // included. With a send at 0 s, a call at 45 s is skipped and one at 60 s goes ahead.
        displaySentAtMs = now()
        startOrJoin(lat, lon, Ruler.DISPLAY).await()
        // The joined request may be for another point more than 200 m away, so this can still be
        // absent after a fetch.
        return displayHit(lat, lon)
    }

    /** Network is back: end the failure cooldown and the display rate-limit so the
     * next hit call can fetch again. A regeo already in flight or completed is
     * unaffected. */
    fun networkRestored() {
        failedAtMs = null
        // Clearing the stamp lets the next display call fetch at once, ignoring the one-minute
        // cap.
        displaySentAtMs = null
    }

    private fun inCooldown(): Boolean {
        val f = failedAtMs ?: return false
        // A failure at 100 s blocks new fetches until 160 s.
        return now() - f < FAIL_COOLDOWN_MS
    }

    /** Joins the request in flight, if any, and rechecks the hit after each one
     * completes; null once nothing is in flight = caller handles absent state. */
    private suspend fun awaitInflight(hit: () -> RegeoPlace?): RegeoPlace? {
        while (true) {
            // Loops because another request may start after the awaited one ends; the caller then
            // meets the cooldown and start checks.
            val d = mutex.withLock { inflight } ?: return null
            d.await()
            hit()?.let { return it }
        }
    }

    private suspend fun startOrJoin(lat: Double, lon: Double, ruler: Ruler): Deferred<Entry?> =
        mutex.withLock {
            inflight ?: run {
                // Counts only started requests; joiners never increment it.
                sendCount++
                log("regeo send ruler=${ruler.tag}")
                val d = scope.async {
                    // Any throwable becomes a Fail, so the completion block always runs, inflight
                    // is always cleared and a cooldown starts.
                    val outcome = try {
                        fetch(lat, lon)
                    } catch (e: Throwable) {
                        RegeoOutcome.Fail("exception")
                    }
                    // Clear inflight and record the outcome under the lock.
                    mutex.withLock {
                        inflight = null
                        when (outcome) {
                            is RegeoOutcome.Ok -> Entry(outcome.place, lat, lon, now()).also {
                                // A success ends any failure cooldown.
                                last = it; failedAtMs = null; log("regeo back ok")
                            }
                            is RegeoOutcome.Fail -> {
                                failedAtMs = now(); log("regeo back fail=${outcome.kind}"); null
                            }
                        }
                    }
                }
                // The completion block below takes the same non-reentrant mutex, so it cannot
                // clear inflight before this assignment runs, even if fetch returns without
                // suspending.
                inflight = d
                d
            }
        }
}
