package cn.galnevia.app.data

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.ui.tracks.NavRideCapture

import java.util.TimeZone
import java.util.concurrent.Executors

import kotlin.Pair

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object RideLedger {
    private const val TAG = "RideLedger"
    private const val FILE = "ride-ledger.json"

    const val PLACE_FILL_LIMIT = 20

    /** Space between (serial) reverse-geocode calls */
    const val PLACE_SPACING_MS = 400L

    @Volatile
    internal var bookRef: RideLedgerBook? = null

    @Volatile
    internal var placeDirty = false

    @Volatile
    private var placesFilledThisLaunch = false

    // All mutation runs here so concurrent ride saves and boot backfill serialize.
    private val dispatcher: ExecutorCoroutineDispatcher = Executors
        .newSingleThreadExecutor { r -> Thread(r, "galnevia-rideledger").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed mutation from cancelling the scope, so later saves still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // Reverse-geocode jobs run as children of this so wiping the ledger cancels them.
    private val placeParent = SupervisorJob()

    // Serialises reverse-geocode calls.
    internal val placeMutex = Mutex()

    // Generation for pending place fills: reset by purgeAll, so a job that already got past the cancel
    // sees the change and stops instead of re-filling the emptied book.
    internal val placeChain = PlaceChainCounter()

    // Completed once the ledger has loaded; callers await it before touching the book.
    internal val ready = CompletableDeferred<RideLedgerBook>()

    var entries by mutableStateOf<List<RideLedgerEntry>>(emptyList())
        private set

    // False when the stored ledger could not be read.
    var readable by mutableStateOf(true)
        private set

    /** Swappable by tests. */
    @Volatile
    var resolver: RidePlaceResolver = BaiduRidePlaceResolver

    /** Load the ledger off the main thread at start-up. */
    fun init(context: Context) {
        val appContext = context.applicationContext
        RideLedgerConsent.prefs = appContext.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // The consent prefs are bound on every call, but only the first call launches the load;
        // once the ledger is ready, repeat calls stop here.
        if (ready.isCompleted) return
        scope.launch { cn.galnevia.app.data.initLedger(appContext) }
    }

    internal fun publish(b: RideLedgerBook) {
        entries = b.entries
        readable = b.readable
    }

    /**
     * Suspends until the ledger has loaded.
     */
    internal suspend fun book() = ready.await()

    /** Rows [account] sees: ownerless rows are visible under every account; tombstones never surface. */
    fun visible(account: String? = ProfileStore.accountId): List<RideLedgerEntry> =
        entries.filter { !it.isDeleted && (it.owner == null || it.owner == account) }

    /** Entry for [trackId] from the loaded book, or null before it has loaded. */
    fun entryForTrackNow(trackId: String): RideLedgerEntry? = bookRef?.entryForTrack(trackId)

    private fun vehicleSnapshot(v: Vehicle?): Pair<String?, String?> {
        if (v == null) return null to null
        val label = VehicleCatalog.displayName(v).trim()
        // Ids are lowercased; a blank display name is stored as null rather than an empty label.
        return v.id.lowercase() to label.ifEmpty { null }
    }

    /** Append a row for a recorded track, if its distance counts as a ride. */
    fun recordTrack(t: RecordedTrack, points: List<TrackPoint>, source: String) {
        if (!RiderStats.admits(t.distanceM.toLong(), true)) return
        // Attribute to the track's creator, not whoever is signed in when it lands.
        val owner = t.owner ?: ProfileStore.accountId
        // Vehicle, hard-acceleration threshold and time zone are read here, on the caller's
        // thread. The row then reflects the state when the track ended, not when the queued write
        // runs.
        val veh = vehicleSnapshot(ProfileStore.profile.vehicles.firstOrNull())
        val hard = RemoteConfig.rideHardAccelG
        val zone = TimeZone.getDefault()
        scope.launch { cn.galnevia.app.data.recordTrack(t, points, source, owner, veh, hard, zone) }
    }

    /** Test seam: insert a hand-built row directly. */
    internal fun debugInsert(e: RideLedgerEntry) {
        scope.launch { cn.galnevia.app.data.debugInsert(e) }
    }

    /** Mark the ride of [trackId] as replicating [routeId]. */
    fun markReplicate(trackId: String, routeId: String) {
        scope.launch { cn.galnevia.app.data.markReplicate(trackId, routeId) }
    }

    @Volatile
    internal var deferredReplicate: Pair<String, Long>? = null

    /** Arm replication under a minted route id. */
    fun deferReplicate(routeId: String, atMs: Long) {
        // Only the latest armed route is kept; a second call replaces the first.
        deferredReplicate = routeId to atMs
    }

    /**
     * Record one ended in-app navigation session as a ride row, gated on distance like [recordTrack].
     */
    fun recordNavigation(ride: NavRideCapture?, engineDistanceM: Int, elapsedS: Int, endMs: Long, replicateRouteId: String? = null) {
        if (!RiderStats.admits(engineDistanceM.toLong(), true)) return
        val owner = ProfileStore.accountId
        val veh = vehicleSnapshot(ProfileStore.profile.vehicles.firstOrNull())
        val zone = TimeZone.getDefault()
        scope.launch { cn.galnevia.app.data.recordNavigation(ride, engineDistanceM, elapsedS, endMs, owner, veh, zone, replicateRouteId) }
    }

    fun detachTrack(trackId: String) {
        scope.launch { cn.galnevia.app.data.detachTrack(trackId) }
    }

    fun delete(id: String) {
        scope.launch { cn.galnevia.app.data.delete(id) }
    }

    /** Retry loading the ledger if it was unreadable. */
    fun reloadIfUnreadable() {
        scope.launch { cn.galnevia.app.data.reloadIfUnreadable() }
    }

    /** Id of the first vehicle in the active profile. */
    fun currentVehicleId(): String? = vehicleSnapshot(ProfileStore.profile.vehicles.firstOrNull()).first

    /** Every row in the book. */
    suspend fun allRows(): List<RideLedgerEntry> = book().let { b -> withContext(dispatcher) { cn.galnevia.app.data.allRows(b) } }

    /** Merge rows in; returns how many changed and kicks a sync when any did. */
    suspend fun insertBatch(list: List<RideLedgerEntry>): Int {
        val b = book()
        // The book is awaited first, then merged on the ledger thread, so this serializes with the
        // other mutations.
        val changed = withContext(dispatcher) { b.insertBatch(list) }
        // A sync is kicked only when some row actually changed.
        if (changed > 0) CloudSync.kick("ledger")
        return changed
    }

    /** Tombstone rows by id; returns how many changed and kicks a sync when any did. */
    suspend fun deleteBatch(ids: List<String>): Int {
        val b = book()
        val changed = withContext(dispatcher) { cn.galnevia.app.data.deleteBatch(ids, b) }
        if (changed > 0) CloudSync.kick("ledger")
        return changed
    }

    /** Empty the ledger: cancels pending place fills, clears the published rows and wipes the book. */
    fun purgeAll() {
        // Park pending place fills first so none of them repopulates the emptied book.
        placeChain.reset()
        placeParent.cancelChildren()
        placeDirty = false
        // The published rows clear at once, before the queued book purge runs on the ledger
        // thread.
        entries = emptyList()
        scope.launch {
            val kept = purgeAllRows()
            Log.i(TAG, "purged → $kept tombstones")
        }
    }

    /** On first run with an existing track set, seed the ledger from the recorded tracks. */
    fun backfillIfNeeded(tracks: List<RecordedTrack>) {
        scope.launch { cn.galnevia.app.data.backfillIfNeeded(tracks) }
    }

    // Seed rows from tracks pulled from the cloud.
    suspend fun backfillFromCloud(pulled: List<Pair<RecordedTrack, List<TrackPoint>>>, owner: String) {
        val b = book()
        val hard = RemoteConfig.rideHardAccelG
        b.let { book -> withContext(dispatcher) { cn.galnevia.app.data.backfillFromCloud(book, pulled, owner, hard) } }
    }

    /** Resolve the place of entry [id] from [coords]; null when there is nothing to do. */
    internal fun resolvePlaces(id: String, coords: List<Pair<Double, Double>>, markTried: Boolean = false): Job? {
        if (coords.isEmpty() && !markTried) return null
        // A row counts as overseas only when every sample falls outside ChinaBBox. An empty list
        // is not overseas, so a markTried row with no samples still goes through the resolver.
        val overseas = coords.isNotEmpty() && coords.none { (lat, lng) -> ChinaBBox.contains(lat, lng) }
        // Stamp the generation so a purge in between turns this job's late write into a no-op.
        val gate = placeChain.begin()
        // Passing placeParent replaces the scope's job as parent, so purgeAll can cancel these
        // jobs, while the ledger thread still runs them.
        return scope.launch(placeParent) {
            val place: Pair<List<String>, List<String>>? = when {
                overseas -> null
                // A cancelled job stops here instead of taking the mutex.
                !placeChain.live(gate) -> null
                // One at a time, plus the spacing in-lock, so a backfill never fans out to the network.
                else -> {
                    val r = placeMutex.withLock {
                        // Checked again after taking the lock, because a purge may have run while
                        // this job waited on the mutex.
                        if (!placeChain.live(gate)) return@launch
                        val tried = try {
                            resolver.resolve(coords)
                        } catch (e: Throwable) {
                            // A resolver failure degrades to a tried marker instead of stranding the row.
                            Log.i(TAG, "${id.take(8)} place resolve failed: ${e.javaClass.simpleName}")
                            null
                        }
                        // The spacing applies after failures too, so consecutive calls stay at
                        // least PLACE_SPACING_MS apart.
                        delay(PLACE_SPACING_MS)
                        tried
                    }
                    // With no result, a markTried row gets its tried marker. Otherwise the row
                    // keeps no place, so a later fill can pick it up again.
                    if (r == null) {
                        if (markTried) markPlaceTried(gate, id)
                        return@launch
                    }
                    r
                }
            }
            // Overseas rows reach here with a null place and are written without a network call.
            markPlaceResolved(gate, id, place)
        }
    }

    // A resolver that got nothing back leaves the tried marker, so the row is retried later.
    private suspend fun markPlaceTried(gate: Int, id: String) {
        val b = book()
        if (!placeChain.live(gate)) return
        if (withContext(dispatcher) { b.markPlacesTried(id, false) }) { publish(b); CloudSync.kick("ledger") }
    }

    // Writes the provinces and cities passed; a null place is an overseas row, marked for good.
    private suspend fun markPlaceResolved(gate: Int, id: String, place: Pair<List<String>, List<String>>?) {
        val b = book()
        if (!placeChain.live(gate)) return
        val changed = withContext(dispatcher) {
            if (place == null) b.markPlacesTried(id, true) else b.applyPlaces(id, place.first, place.second)
        }
        if (changed) { publish(b); CloudSync.kick("ledger") }
    }

    // The provinces and cities passed along [coords]; null when no sample resolved.
    private suspend fun RidePlaceResolver.resolve(coords: List<Pair<Double, Double>>): Pair<List<String>, List<String>>? =
        RideLedgerMath.resolvePlaces(coords, this, PLACE_SPACING_MS)
            .takeIf { it.first.isNotEmpty() || it.second.isNotEmpty() }

    /** Resolve places for rows [account] owns that lack one, at most once per launch. */
    suspend fun fillMissingPlaces(account: String? = ProfileStore.accountId) {
        if (placesFilledThisLaunch) return
        val b = book()
        val decided = withContext(dispatcher) { b.onPlacesDecided() }
        // The flag is checked again after the suspensions, since another caller may have claimed
        // the fill meanwhile. It is set only once places are decided, so an undecided book lets a
        // later call try again.
        if (!decided || placesFilledThisLaunch) return
        placesFilledThisLaunch = true
        val picked = withContext(dispatcher) { b.rowsToFill(account) }
        picked.mapNotNull { e ->
            val tid = e.trackId ?: return@mapNotNull null
            resolvePlaces(e.id, RideLedgerMath.placeSamples(TrackStore.load(tid)), markTried = true)
        }.joinAll() // Completes only once every per-row job finished.
    }

    /** Rows of [account] eligible for cloud push. */
    suspend fun syncable(account: String): List<RideLedgerEntry> = book().let { b -> withContext(dispatcher) { b.syncable(account) } }

    /** Adopt the merged rows after a cloud sync. */
    suspend fun cloudAdopt(merged: List<RideLedgerEntry>, account: String, now: Long) {
        val b = book()
        b.let { book -> withContext(dispatcher) { cn.galnevia.app.data.cloudAdopt(book, merged, account, now) } }
    }
}
