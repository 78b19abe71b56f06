package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Process-wide, local-first route library. Persists immediately to
 * SharedPreferences as JSON; also exposes an observable [routes] snapshot for
 * Compose UI.
 */
object RouteLibrary {
    private const val KEY = "routes"

    /**
     * ignoreUnknownKeys lets stored JSON with fields SavedRoute lacks still decode; encodeDefaults
     * writes defaulted fields too, so the stored blob always has every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private lateinit var prefs: SharedPreferences

    /** Full in-memory list; written by the mutation helpers + init. */
    private val _all = mutableStateOf<List<SavedRoute>>(emptyList())
    private fun setRoutes(list: List<SavedRoute>) {
        _all.value = list
    }

    /** The current in-memory routes (empty before [init]). */
    val routes: List<SavedRoute> get() = _all.value

    /** The saved route with [id], or null. */
    fun get(id: String): SavedRoute? = routes.find { it.id == id }

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("galnevia_routes", Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null) ?: return
        // A corrupt or undecodable blob is ignored and the list stays empty; the next persist()
        // then overwrites it.
        runCatching { setRoutes(json.decodeFromString(ListSerializer(SavedRoute.serializer()), raw)) }
    }

    /** Records the cloud route id for a route (set after a successful upload). */
    fun setServerRouteId(id: String, routeId: String) {
        setRoutes(routes.map { if (it.id == id) it.copy(serverRouteId = routeId) else it })
        persist()
        CloudSync.kick("route-changed")
    }

    /**
     * Sets / clears ([force] empty) the user's road overrides AND gateway for a route.
     * A changed route also drops its server route id.
     */
    fun setRoadPins(id: String, force: Map<String, String>, gateway: String?) {
        // An empty map is stored as null, so "no pins" compares equal whichever form the caller
        // passes.
        val pins = force.takeIf { it.isNotEmpty() }
        setRoutes(routes.map {
            // Only a real change to pins or gateway clears serverRouteId; repeating the same
            // values keeps it.
            if (it.id == id && (it.forceRoad != pins || it.gateway != gateway)) {
                it.copy(serverRouteId = null, forceRoad = pins, gateway = gateway)
            } else it
        })
        persist()
        CloudSync.kick("route-changed")
    }

    fun save(route: SavedRoute) {
        // Routes without an owner are stamped with the current account.
        val owned = if (route.owner == null) route.copy(owner = ProfileStore.accountId) else route
        // Prepending keeps newest first, the same order applyCloud sorts to.
        setRoutes(listOf(owned) + routes)
        persist()
        CloudSync.kick("route-saved")
    }

    /** Removes a route and notifies cloud sync of the deletion. */
    fun remove(route: SavedRoute) {
        setRoutes(routes.filterNot { it.id == route.id })
        persist()
        CloudSync.noteRouteRemoved(route.id)
    }

    /**
     * Cloud-sync merge: drop [removes] and upsert [upserts], then persist WITHOUT
     * kicking a sync. Overwrites the in-memory snapshot so the library rerenders.
     */
    fun applyCloud(removes: Set<String>, upserts: List<SavedRoute>) {
        val byId = LinkedHashMap<String, SavedRoute>()
        for (r in routes) if (r.id !in removes) byId[r.id] = r
        // Upserts replace local copies by id, and an id in both removes and upserts survives as
        // the upsert.
        for (r in upserts) byId[r.id] = r
        setRoutes(byId.values.sortedByDescending { it.createdAt })
        persist()
    }

    /**
     * Reassigns the provided routes' `owner` to [owner]. No-op if nothing changes
     * (already owned / nothing matched). Persists.
     */
    fun setOwner(ids: Set<String>, owner: String) {
        // Skipping unchanged calls avoids a needless write and recomposition.
        if (routes.none { it.id in ids && it.owner != owner }) return
        setRoutes(routes.map { if (it.id in ids && it.owner != owner) it.copy(owner = owner) else it })
        persist()
    }

    /** Drops every planned route AND its persisted store. */
    fun purgeAll() {
        setRoutes(emptyList())
        // The key is removed rather than written empty; before init only memory is cleared.
        if (::prefs.isInitialized) prefs.edit().remove(KEY).apply()
    }

    private fun persist() {
        // Before init, mutations live only in memory.
        if (!::prefs.isInitialized) return
        prefs.edit().putString(KEY, json.encodeToString(ListSerializer(SavedRoute.serializer()), routes)).apply()
    }

    /** Does nothing in this build. */
    internal fun debugStageInMemory(list: List<SavedRoute>) {
    }
}
