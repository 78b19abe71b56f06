package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.navi.NaviDebug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Process-wide holder. `membership` is Compose state, so readers recompose on every adopt().
 */
object MembershipStore {
    private const val KEY_CACHE = "wt_membership_cache"
    private const val KEY_PAID_FLAG_RETIRED = "wt_membership_ever_paid"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var prefs: SharedPreferences? = null

    var membership: Membership by mutableStateOf(Membership.free)
        private set

    // Expiry of the current paid bit, so `isPaid` re-evaluates as the wall
    // clock passes it without a refresh() having to run in between.
    // Adopted from any membership write.
    private var expiryEpoch: Long? = null

    /**
     * Main.immediate runs refresh() and adopt() on the main thread, where the Compose state is
     * written. SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Callers read the paid state in call form as well. */
    @JvmName("isPaidNow")
    fun isPaid(): Boolean = isPaid

    val isPaid: Boolean
        get() {
            // The login check comes first, so a cached paid verdict never counts while signed out.
            if (!ProfileStore.isLoggedIn) return false
            // Both values are epoch seconds. For example, 1_700_000_123_456 ms / 1000 gives
            // 1_700_000_123.
            return paidAt(membership.isPaid, expiryEpoch, System.currentTimeMillis() / 1000)
        }

    val lapse: MembershipLapse?
        get() = membership.visibleLapse(
            loggedIn = ProfileStore.isLoggedIn,
            paidNow = isPaid,
            nowEpochSec = System.currentTimeMillis() / 1000,
        )

    fun init(context: Context) {
        // `prefs` is set only here. update() or purgeAll() called before init() changes memory but
        // skips persistence through `?.`.
        val p = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE).also { prefs = it }
        // Retire the old local paid flag so it can't short-circuit `isPaid`.
        p.edit().remove(KEY_PAID_FLAG_RETIRED).apply()
        // Seed the cached server verdict so a cold offline launch doesn't
        // dump a paying member onto the paywall.
        val cached = p.getString(KEY_CACHE, null)
            ?.let { runCatching { json.decodeFromString<Membership>(it) }.getOrNull() }
            ?: Membership.free
        // An unreadable or corrupt cache decodes to null and falls back to free instead of
        // throwing.
        adopt(cached)
    }

    /** Account whose verdict was fetched from the server during this launch. */
    var verifiedAccount: String? by mutableStateOf<String?>(null)
        private set

    /**
     * Compared with the current account, so a verdict fetched before an account switch doesn't
     * count afterwards.
     */
    val verifiedThisLaunch: Boolean
        get() = verifiedAccount != null && verifiedAccount == ProfileStore.accountId

    internal fun debugMarkVerified() {
        verifiedAccount = ProfileStore.accountId
    }

    /**
     * Fetches the server verdict. On failure, LEAVES the cached verdict
     * untouched. On success, replaces and caches the fresh verdict and marks
     * the current account as verified.
     */
    suspend fun refresh(): Boolean {
        if (!ProfileStore.isLoggedIn) {
            // No session — don't carry a stale paid bit across a signed-out boundary.
            if (membership != Membership.free) adopt(Membership.free)
            return false
        }
        // A network or decode failure returns false and leaves both the cached verdict and
        // verifiedAccount unchanged.
        val fresh = runCatching { Api.service.membership() }.getOrNull() ?: return false
        update(fresh)
        // Set only after update() has adopted and cached the fresh verdict.
        verifiedAccount = ProfileStore.accountId
        return true
    }

    /** Replace and cache the authoritative verdict. */
    fun update(m: Membership) {
        adopt(m)
        prefs?.edit()?.putString(KEY_CACHE, json.encodeToString(m))?.apply()
    }

    fun refreshDetached() {
        bgScope.launch { refresh() }
    }

    fun openIcebreaker() {
        if (!ProfileStore.isLoggedIn) return
        // Captured before launch so it can be compared once the request returns.
        val account = ProfileStore.accountId
        bgScope.launch {
            val offer = runCatching { Api.service.icebreakerOpen() }.getOrNull() ?: return@launch
            // Drop the offer if the account changed while the request was in flight.
            if (ProfileStore.isLoggedIn && ProfileStore.accountId == account) {
                // Merges the offer into the current verdict and persists the result through
                // update().
                update(membership.copy(icebreaker = offer))
            }
        }
    }

    /**
     * Clear the in-memory verdict, the SharedPreferences cache and the
     * retired flag.
     */
    fun purgeAll() {
        adopt(Membership.free)
        prefs?.edit()?.remove(KEY_CACHE)?.remove(KEY_PAID_FLAG_RETIRED)?.apply()
    }

    /**
     * Changes memory only. Callers that need the verdict persisted go through update().
     */
    private fun adopt(m: Membership) {
        val settled = m.settledAt(System.currentTimeMillis() / 1000)
        membership = settled
        // Taken from the settled verdict, so `isPaid` and `membership` always agree on expiry.
        expiryEpoch = settled.expiryEpochSeconds()
        // Test tools follow the server's entitlement, gated by login like `isPaid`.
        NaviDebug.applyTestTools(ProfileStore.isLoggedIn && m.testTools)
    }

    // No-op in this build.
    internal fun debugSeedCache(m: Membership) {
    }

    // No-op in this build.
    internal fun debugStageInMemory(m: Membership) {
    }
}
