package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// "一直直接分享": the user's standing permission to share without being asked
// each time.
//
// The grant is bound to one account and to the exact (version, sha256) it was
// given for. When either the version or the digest changes, the grant no
// longer matches and [verdict] reports it as STALE.
//
// Storage is the app's "galnevia" SharedPreferences, with a single JSON entry
// under [KEY].
object RallyAutoShare {

    const val KEY = "wt.rally.autoshare.v1"

    /** One account's standing grant. [ageConfirmed] defaults to true. */
    @Serializable
    data class Grant(
        val accountId: String,
        val version: String,
        val sha256: String,
        val ageConfirmed: Boolean = true,
    )

    enum class Verdict {
        /** No usable grant for this account. */
        NONE,

        /** A grant exists but its version or digest differs. */
        STALE,

        /** Version and digest both match the grant. */
        VALID,
    }

    /**
     * This stays null until init runs; until then the overloads without a store report NONE or
     * false and write nothing.
     */
    private var store: Store? = null
    /**
     * Unknown fields are ignored, and a missing ageConfirmed falls back to its default of true.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun init(context: Context) {
        val prefs: SharedPreferences = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        store = object : Store {
            override fun getString(key: String): String? = prefs.getString(key, null)
            // apply() commits asynchronously, but later reads through the same prefs already see
            // the new value.
            override fun putString(key: String, v: String) { prefs.edit().putString(key, v).apply() }
            override fun remove(key: String) { prefs.edit().remove(key).apply() }
        }
    }

    /** Compares the stored grant against the given version and digest; the
     *  digest compares case-insensitively. */
    fun verdict(store: Store, accountId: String?, version: String, sha256: String): Verdict {
        val g = grantFor(store, accountId) ?: return Verdict.NONE
        // The digest is stored lowercased, so ignoring case here lets an uppercase hex digest from
        // the caller still match.
        return if (g.version == version && g.sha256.equals(sha256, ignoreCase = true)) {
            Verdict.VALID
        } else {
            Verdict.STALE
        }
    }

    fun verdict(accountId: String?, version: String, sha256: String): Verdict =
        store?.let { verdict(it, accountId, version, sha256) } ?: Verdict.NONE

    /** True when a usable grant exists for this account. */
    fun isOn(accountId: String?): Boolean = store?.let { isOn(it, accountId) } ?: false

    fun isOn(store: Store, accountId: String?): Boolean =
        grantFor(store, accountId) != null

    /** The stored grant for this account, or null when there is none, it
     *  cannot be decoded, it belongs to another account, or its version or
     *  digest is blank. */
    fun grantFor(store: Store, accountId: String?): Grant? {
        if (accountId.isNullOrBlank()) return null
        val g = store.getString(KEY)?.let {
            // An entry that fails to decode is treated as no grant instead of throwing.
            runCatching { json.decodeFromString(Grant.serializer(), it) }.getOrNull()
        } ?: return null
        // A grant for a different account reads as absent, so verdict gives NONE rather than
        // STALE, and reconcile's untick path never clears it.
        if (g.accountId != accountId || g.version.isBlank() || g.sha256.isBlank()) return null
        return g
    }

    /** Stores a grant for these exact bytes; the digest is stored lowercased. */
    fun remember(store: Store, accountId: String?, version: String, sha256: String) {
        // Blank input stores nothing and leaves any existing grant in place.
        if (accountId.isNullOrBlank() || version.isBlank() || sha256.isBlank()) return
        // All accounts share the single entry under KEY, so storing a grant for one account
        // replaces any other account's grant.
        store.putString(
            KEY,
            json.encodeToString(
                Grant.serializer(),
                Grant(accountId, version, sha256.lowercase()),
            ),
        )
    }

    fun remember(accountId: String?, version: String, sha256: String) {
        store?.let { remember(it, accountId, version, sha256) }
    }

    /** Reconciles the stored grant with the user's choice: ticked stores a
     *  grant for the current bytes; unticked drops the grant only when it is
     *  STALE for this account.
     */
    fun reconcile(store: Store, accountId: String?, version: String, sha256: String, ticked: Boolean) {
        if (accountId.isNullOrBlank()) return
        if (ticked) {
            remember(store, accountId, version, sha256)
        } else if (verdict(store, accountId, version, sha256) == Verdict.STALE) {
            clear(store)
        }
    }

    fun reconcile(accountId: String?, version: String, sha256: String, ticked: Boolean) {
        store?.let { reconcile(it, accountId, version, sha256, ticked) }
    }

    /** Removes the stored grant. */
    fun clear(store: Store) = store.remove(KEY)

    fun clear() { store?.let { clear(it) } }

    interface Store {
        fun getString(key: String): String?
        fun putString(key: String, v: String)
        fun remove(key: String)
    }
}
