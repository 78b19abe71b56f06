package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * Rider tags on the app side: the downloaded definitions (cached with their ETag), the
 * per-account yearly auto/manual selection, the last computed results, and the card sync.
 */
object RiderTagStore {
    private const val ETAG_KEY = "wt_rider_tags_etag"
    private const val FETCH_GAP_MS = 5 * 60 * 1000L

    /** Current definitions; null until loaded from the cache file or fetched. */
    var defs: RiderTagDefs? by mutableStateOf(null)
        private set

    /** Last computed tag results. */
    var results: List<RiderTagResult> by mutableStateOf(emptyList())
        private set

    private val json = Json { ignoreUnknownKeys = true }
    private val scope: CoroutineScope by lazy {
        // The supervisor keeps one failed sync from cancelling the scope. The main dispatcher
        // keeps the state writes on one thread.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
    private var prefs: SharedPreferences? = null
    private var cacheFile: File? = null
    private var syncJob: Job? = null
    private var refreshing = false
    private var lastFetchMs = 0L

    var rejectedNotice: String? by mutableStateOf(null)

    @Serializable
    private data class Saved(
        val year: Int = 0,
        val auto: Boolean = true,
        val ids: List<String> = emptyList(),
        val publicStats: Boolean = false,
        val stats: Map<String, Int> = emptyMap(),
        val statsYear: Int = 0,
        val provinces: Int? = null,
        val lastSig: String? = null,
        val rejectedSig: String? = null,
    )

    private var state by mutableStateOf(Saved())
    private var loadedAccount: String? = null

    enum class UseOutcome { CHANGED, FULL, NOT_REACHED }

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        prefs = app.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        cacheFile = File(app.filesDir, "rider-tags/defs.json")
        // Serve the last fetched document before the network.
        scope.launch {
            val text = withContext(Dispatchers.IO) {
                runCatching { cacheFile?.takeIf { it.isFile }?.readText() }.getOrNull()
            }
            // The cached text is applied only if nothing was fetched first, so a fresh fetch is
            // never overwritten by the older cache.
            if (text != null && defs == null) defs = RiderTagDefs.parse(text)
        }
    }

    /** What the card shows right now. */
    val shown: List<RiderTagResult> get() = RiderTagMath.effective(state.auto, state.ids, results)

    val autoSelect: Boolean get() = state.auto
    val publicStats: Boolean get() = state.publicStats

    /**
     * Fetch the definitions (conditional on the stored ETag) and swap them in on 200; anything
     * else changes nothing. Recompute only when the definitions actually changed.
     */
    suspend fun refreshDefs(force: Boolean = false) {
        if (debugOffline || refreshing) return
        val now = System.currentTimeMillis()
        // The gap is 5 × 60 × 1000 = 300000 ms, so unforced refreshes run at most once per five
        // minutes.
        if (!force && now - lastFetchMs < FETCH_GAP_MS) return
        refreshing = true
        try {
            // The ETag is sent only when definitions are already loaded. A non-200 reply changes
            // nothing, so a 304 with no definitions in memory would leave the card empty.
            val etag = if (defs != null) prefs?.getString(ETAG_KEY, null)?.takeIf { it.isNotEmpty() } else null
            val resp = kotlin.runCatching { Api.service.riderTagDefs(etag) }.getOrNull() ?: return
            // The clock is stamped once any response arrives, including a 304 or an error code. A
            // call that throws returns above, so a network failure is not throttled.
            lastFetchMs = System.currentTimeMillis()
            if (resp.code() != 200) return
            val text = withContext(Dispatchers.IO) {
                kotlin.runCatching { resp.body()?.string() }.getOrNull()
            } ?: return
            val parsed = RiderTagDefs.parse(text) ?: return
            // This is compared before the swap, because after the assignment the two would always
            // match.
            val changed = parsed != defs
            defs = parsed
            // A missing ETag header is stored as "", which the read above filters out, so the next
            // request goes unconditional.
            prefs?.edit()?.putString(ETAG_KEY, resp.headers()["ETag"] ?: "")?.apply()
            withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    cacheFile?.let { f ->
                        f.parentFile?.mkdirs()
                        f.writeText(text)
                    }
                }
            }
            if (changed) recompute()
        } finally {
            // This runs on every early return too, so one failed attempt never blocks later
            // refreshes.
            refreshing = false
        }
    }

    private var debugOffline = false
    private var debugRows: List<RideLedgerEntry>? = null

    fun ledgerRows(account: String): List<RideLedgerEntry> = debugRows ?: RideLedger.visible(account)

    /**
     * Recompute the reached set from the ledger (with photo counts merged in from the phone's
     * store), persist the year roll, and schedule the card sync.
     */
    fun recompute(nowMs: Long = System.currentTimeMillis()) {
        val account = if (ProfileStore.isLoggedIn()) ProfileStore.accountId else null
        loadAccount(account, nowMs)
        val d = defs
        if (d == null || account == null) {
            if (results.isNotEmpty()) results = emptyList()
            return
        }
        // Merge the phone's photo count into every ledger row that has a track.
        val rows = debugRows ?: RideLedger.visible(account).map { row ->
            row.trackId?.let { tk -> row.copy(photoCount = TripPhotoStore.count(tk)) } ?: row
        }
        // Stats from an earlier year are ignored, so a year roll zeroes them without rewriting
        // them.
        val stats = if (state.statsYear == state.year) state.stats else emptyMap()
        val next = RiderTagMath.compute(d, rows, stats, nowMs, TimeZone.getDefault())
        // Assigning only on change avoids needless state writes and recomposition.
        if (next != results) results = next
        scheduleSync()
    }

    private fun key(account: String) = "wt_rider_card_$account"

    private fun loadAccount(account: String?, nowMs: Long) {
        val zone = TimeZone.getDefault()
        val y = RiderTagMath.year(nowMs, zone)
        if (account != loadedAccount) {
            loadedAccount = account
            // Each account keeps its own saved selection; a missing or unreadable one starts fresh.
            val saved = account?.let { prefs?.getString(key(it), null) }
                ?.let { kotlin.runCatching { json.decodeFromString<Saved>(it) }.getOrNull() }
            state = saved ?: Saved()
        }
        if (state.year != y) {
            // New year: back to auto mode with no manual picks.
            state = state.copy(year = y, auto = true, ids = emptyList())
            persist()
        }
    }

    private fun persist() {
        if (debugOffline) return
        val account = loadedAccount ?: return
        prefs?.edit()?.putString(key(account), json.encodeToString(state))?.apply()
    }

    /** Fold in fresh server stats: first-ride count and rally-badges-completed. */
    fun adoptServerStats(firstRideCount: Int?, rallyCompleted: Int?) {
        if (firstRideCount == null && rallyCompleted == null) return
        loadAccount(if (ProfileStore.isLoggedIn()) ProfileStore.accountId else null, System.currentTimeMillis())
        val now = if (state.statsYear == state.year) state.stats.toMutableMap() else mutableMapOf()
        firstRideCount?.let { now["firstRideCount"] = it }
        rallyCompleted?.let { now["rallyCompleted"] = it }
        // This also persists when only the year moved on, even with an identical map.
        if (now != state.stats || state.statsYear != state.year) {
            state = state.copy(stats = now, statsYear = state.year)
            persist()
            recompute()
        }
    }

    /** Record the province / territory count; it is sent with the public card stats. */
    fun noteProvinces(n: Int) {
        if (state.provinces == n) return
        state = state.copy(provinces = n)
        persist()
        if (state.publicStats) scheduleSync()
    }

    /** The "Use on card" tap: flip membership of `id` in the shown set. */
    fun toggleUse(id: String): UseOutcome {
        val current = shown.map { it.id }.toMutableList()
        if (current.remove(id)) {
            // removing leaves manual mode (auto off)
        } else {
            val reached = results.firstOrNull { it.id == id }
            // A tag with level 0 or below counts as not reached.
            if (reached == null || reached.level <= 0) return UseOutcome.NOT_REACHED
            // At most three tags can be on the card.
            if (current.size >= 3) return UseOutcome.FULL
            current.add(id)
        }
        // Any add or remove freezes the shown list as a manual selection.
        state = state.copy(auto = false, ids = current)
        persist()
        scheduleSync()
        return UseOutcome.CHANGED
    }

    /** Switch between auto and manual selection, then resync. */
    fun setAuto(on: Boolean) {
        if (state.auto == on) return
        state = if (on) {
            state.copy(auto = true)
        } else {
            // Freeze the current auto display as the manual set so the switch changes nothing.
            state.copy(auto = false, ids = shown.map { it.id })
        }
        persist()
        scheduleSync()
    }

    private fun body(public: Boolean): RiderCardPut {
        val tags = shown.map { RiderCardTagDto(it.id, it.level) }
        if (!public) return RiderCardPut(state.year, tags)
        // Display name of the first vehicle; sent as null when there is none.
        val vehicle = ProfileStore.profile.vehicles.firstOrNull()?.let { VehicleCatalog.displayName(it).trim() }.orEmpty()
        return RiderCardPut(
            year = state.year,
            tags = tags,
            vehicleName = vehicle.takeIf { it.isNotEmpty() }?.take(30),
            publicStats = true,
            totalKm = RiderStats.totalKm.coerceIn(0, 500_000),
            provinces = state.provinces?.coerceIn(0, 40),
        )
    }

    fun scheduleSync() {
        // The earlier timer is cancelled, so a burst of taps within 1200 ms yields a single sync.
        syncJob?.cancel()
        syncJob = scope.launch {
            delay(1200) // debounce
            syncIfNeeded()
        }
    }

    /** Push the current shown set iff signed in, its signature changed, and it was not rejected. */
    suspend fun syncIfNeeded() {
        if (debugOffline || !ProfileStore.isLoggedIn()) return
        val account = loadedAccount
        // This skips the push if the signed-in account changed since the state was loaded, so one
        // account's card never goes out under another.
        if (account == null || account != ProfileStore.accountId || defs == null) return
        val put = body(state.publicStats)
        val signature = put.signature
        // Signature of an empty card, used before the first successful PUT.
        val baseline = RiderCardPut(state.year, emptyList()).signature
        // Until the first successful PUT, the baseline is an empty card. An empty selection is
        // therefore never sent.
        val prior = state.lastSig ?: baseline
        if (signature == prior) return
        if (signature == state.rejectedSig) return // never re-send an unchanged rejection
        try {
            Api.service.putRiderCard(put)
            // A successful PUT clears any earlier rejection.
            state = state.copy(lastSig = signature, rejectedSig = null)
            persist()
        } catch (e: HttpException) {
            // Only a 422 marks the signature as rejected. Other HTTP codes leave it eligible for a
            // retry.
            if (e.code() == 422) {
                // Rejected: stop sending this signature and show the server's reason.
                state = state.copy(rejectedSig = signature)
                persist()
                rejectedNotice = serverMessage(e)
            }
            // Other failures stay local; the next change retries.
        } catch (_: Exception) {
            // Local state wins; the next change retries.
        }
    }

    /**
     * The public-stats opt-in. ON sends the card with stats and only reports success after the
     * server accepts it; OFF clears the flag and resyncs. Returns null on success, otherwise a
     * message to show.
     */
    suspend fun setPublic(on: Boolean): String? {
        // This refreshes the account, year and results first, so the body reflects the current
        // selection.
        recompute()
        if (!on) {
            state = state.copy(publicStats = false)
            persist()
            syncIfNeeded()
            return null
        }
        // The card is built with stats whatever the current flag is. The flag itself flips only
        // after the server accepts it.
        val put = body(true)
        return try {
            PhoneGate.guarded { Api.service.putRiderCard(put) }
            // The sent signature is recorded so that syncIfNeeded does not resend the same card.
            state = state.copy(publicStats = true, lastSig = put.signature, rejectedSig = null)
            persist()
            null
        } catch (e: HttpException) {
            serverMessage(e)
        } catch (e: CancellationException) {
            // Without this rethrow, the generic catch below would swallow cancellation and return
            // an error message.
            throw e // screen left mid-request: propagate, never fake an error
        } catch (e: Exception) {
            e.message?.takeIf { it.isNotBlank() } ?: "没有开启成功,再试一次"
        }
    }

    private fun serverMessage(e: HttpException): String {
        val raw = kotlin.runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        val parsed = kotlin.runCatching {
            Json.parseToJsonElement(raw ?: "")
                .jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull()
        // A missing, non-JSON or blank "error" field falls back to the generic message.
        return parsed?.takeIf { it.isNotBlank() } ?: "没有成功,再试一次"
    }

    /** Delete-your-account hook: drop the timer and this store's preferences so nothing survives. */
    fun purgeForAccountDeletion() {
        syncJob?.cancel()
        prefs?.let { p ->
            val editor = p.edit()
            // This removes these keys for every account, not just the loaded one. The ETag key is
            // left in place.
            p.all.keys
                .filter { it.startsWith("wt_rider_card_") || it.startsWith("wt_recent_badges_") }
                .forEach { editor.remove(it) }
            editor.apply()
        }
        state = Saved()
        results = emptyList()
        // Clearing this makes the next loadAccount reload from preferences.
        loadedAccount = null
    }

    /** Debug staging: given definitions, ledger rows and selection; no persistence or sync from then on. */
    internal fun debugStage(defs: RiderTagDefs?, rows: List<RideLedgerEntry>?, stats: Map<String, Int> = emptyMap(), auto: Boolean = true, ids: List<String> = emptyList()) {
        // From here on, persist, refreshDefs and syncIfNeeded do nothing, and nothing here turns
        // this off.
        debugOffline = true
        debugRows = rows
        this.defs = defs
        val now = System.currentTimeMillis()
        loadAccount(if (ProfileStore.isLoggedIn()) ProfileStore.accountId else null, now)
        // Setting statsYear to the current year lets the staged stats pass the year check in
        // recompute.
        state = state.copy(auto = auto, ids = ids, stats = stats, statsYear = state.year)
        recompute(now)
    }
}
