/*
 * Keeps tracks, routes, the ride ledger and the garage in step with the account's cloud copy. Each
 * push step compares a fingerprint of the local payload with the SyncMark saved after the last
 * upload or pull. Only changed items are sent, and pulls page forward from a saved cursor. All
 * bookkeeping lives in one SyncState, changed through save under stateMutex and persisted as JSON
 * in prefs once init has run. The settings calls decide which classes are active, and kick turns
 * reasons into rounds that loop runs one after another.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 云端同步:骑行类(路迹、路线、删除、骑行台账)须用户同意后开启,车库类(车辆 + 爱车照片)默认随账号。
 *
 * 状态 [SyncState] 按账号存在本机;[kick] 按原因归类,对应类开着才排一轮 [loop]。
 * 一轮 [syncOnce] 依次:车库 → 上传路迹 / 路线 / 删除 → 拉取路迹 / 路线 → 台账。
 * 失败按 [CloudSyncLogic.backoffMs] 退避后重踢。
 *
 * 服务端约定(JSON):
 *  - GET/PUT v1/me/sync:`{enabled, profileEnabled, consentRev}`;PUT 体见 [CloudSyncClasses.putBody],
 *    同意版本过旧答 400 `consent_outdated`;没有同步服务答 404。
 *  - GET v1/me/sync/tracks?since=:`{items:[{id, version, deleted, meta}], cursor}`;PUT 回 `{version}`。
 *  - GET v1/me/sync/routes?since=:`{items:[{id, version, deleted, doc}], cursor}`;PUT 回 `{version}`。
 *  - GET v1/me/sync/garage:`{doc, photos:[{vehicleId, version}]}`;PUT 照片回 `{version}`。
 *  - GET/PUT v1/me/sync/ledger:台账文档 gzip([RideLedgerWire]),首次上传前为 `[]`。
 */
object CloudSync {
    private const val TAG = "CloudSync"
    private const val PREFS = "galnevia_sync"
    private const val KEY_STATE = "state"

    /** 骑行同步说明(同意弹窗)的版本;开启时随请求上报。 */
    const val CONSENT_REV = 1

    /** 后台同步状态。 */
    enum class Status { Idle, Syncing, Failed }

    /** 开启骑行同步的结果。 */
    enum class EnableResult { Ok, NeedsUpdate, Unavailable, Failed }

    /**
     * Unknown keys in server JSON are ignored, and defaults are written so the stored SyncState
     * carries every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards read-modify-write of state. Each writer re-reads state inside the lock, so a mark
     * saved by one step is not lost to another.
     */
    private val stateMutex = Mutex()
    /**
     * Null until init; before that, save changes only the in-memory state.
     */
    private var prefs: SharedPreferences? = null

    private var state by mutableStateOf(SyncState())

    /** null = 还没拿到服务端答复。 */
    var available by mutableStateOf<Boolean?>(null)
        private set
    /**
     * Sticky once the server rejects the consent revision; enable then answers NeedsUpdate without
     * sending a request.
     */
    var needsUpdate by mutableStateOf(false)
        private set
    var status by mutableStateOf(Status.Idle)
        private set
    /** 顶部一次性提示;[consumeNotice] 清掉。 */
    var notice by mutableStateOf<String?>(null)
        private set

    val enabled: Boolean get() = state.enabled
    val profileEnabled: Boolean get() = state.profileActive
    /**
     * False until profileOn holds a value; the request bodies send an unknown switch as on.
     */
    val profileKnown: Boolean get() = state.profileOn != null
    val lastSyncMs: Long get() = state.lastSyncMs

    // The loop runs one at a time; a kick while it runs only marks another round as wanted.
    private var loopJob: Job? = null
    @Volatile private var again = false
    /**
     * Consecutive failed rounds, reset to 0 by a successful round or onPurge and fed to backoffMs.
     */
    private var failures = 0
    private var retryJob: Job? = null
    // Set while a pulled garage is written into the profile, so that write is not re-stamped.
    @Volatile private var adopting = false

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // A missing or undecodable blob falls back to a default SyncState instead of failing init.
        state = p.getString(KEY_STATE, null)
            ?.let { runCatching { json.decodeFromString(SyncState.serializer(), it) }.getOrNull() }
            ?: SyncState()
    }

    private fun save(next: SyncState) {
        state = next
        // The in-memory state changes at once; the prefs write happens asynchronously through
        // apply.
        prefs?.edit()?.putString(KEY_STATE, json.encodeToString(SyncState.serializer(), next))?.apply()
    }

    /** 车库同步此刻是否开着(已登录)。 */
    fun profileNow(): Boolean = ProfileStore.isLoggedIn && state.profileActive

    fun postNotice(msg: String) { notice = msg }

    fun consumeNotice() { notice = null }

    /** 按原因排一轮同步:原因所属的类没开则不动。 */
    fun kick(reason: String) {
        val me = ProfileStore.accountId ?: return
        // State owned by another account is left alone until onLogin resets it, so nothing is
        // queued for the wrong user.
        if (state.account != null && state.account != me) return
        val on = when (CloudSyncClasses.reasonClass(reason)) {
            CloudSyncClasses.SyncClass.RIDE -> state.enabled
            CloudSyncClasses.SyncClass.PROFILE -> state.profileActive
            // A reason with no known class falls back to anyActive.
            null -> state.anyActive
        }
        if (!on) return
        // Sharing a lock with loop's check means a kick either sets again before loop reads it or
        // finds loopJob cleared and launches a new job.
        synchronized(this) {
            again = true
            if (loopJob?.isActive == true) return
            loopJob = scope.launch { kickLoop() }
        }
    }

    /** 有活就一轮接一轮地跑;失败按退避排下一次。 */
    suspend fun loop() {
        while (true) {
            // again is cleared before each round, so a kick arriving mid-round causes exactly one
            // more round, however many kicks arrive.
            synchronized(this) { if (!again) { loopJob = null; return }; again = false }
            // Without a logged-in account the loop ends before status changes.
            val me = ProfileStore.accountId ?: return
            status = Status.Syncing
            // A thrown exception counts as a failed round, just like syncOnce returning false.
            val ok = runCatching { syncOnce(me) }
                .onFailure { Log.w(TAG, "sync failed: ${it.message}") }
                .getOrDefault(false)
            if (ok) {
                failures = 0
                status = Status.Idle
                // Only a fully successful round stamps lastSyncMs and everSynced.
                stateMutex.withLock { save(state.copy(lastSyncMs = System.currentTimeMillis(), everSynced = true)) }
            } else {
                failures++
                status = Status.Failed
                // After a failure the loop stops; the retry job scheduled here starts the next
                // attempt after backoffMs(failures), so the first failure waits backoffMs(1).
                scheduleRetry()
                return
            }
        }
    }

    private fun scheduleRetry() {
        // Cancelling the previous retry keeps at most one pending.
        retryJob?.cancel()
        val wait = CloudSyncLogic.backoffMs(failures)
        retryJob = scope.launch { scheduleRetryKick(wait) }
    }

    /** 一轮同步;任一步失败返回 false。 */
    internal suspend fun syncOnce(me: String): Boolean {
        var ok = true
        // The step runs before && ok is read, so a failing step does not skip the rest: if the
        // garage fails, ok is false but every ride step still runs.
        if (state.profileActive) ok = syncOnceGarage(me) && ok
        if (state.enabled) {
            ok = syncOnceTracks(me) && ok
            ok = syncOnceRoutes(me) && ok
            ok = syncOnceDeletes(me) && ok
            ok = syncOncePullTracks(me) && ok
            ok = syncOncePullRoutes(me) && ok
            ok = syncOnceLedgerRead(me) && ok
        }
        return ok
    }

    // ── 设置开关 ───────────────────────────────────────────────────────────

    /** 拉服务端同步设置并采用;开着的类因此排了同步时返回 true。 */
    suspend fun adoptServerState(): Boolean {
        if (!ProfileStore.isLoggedIn) return false
        // A network exception returns false and leaves available as it was.
        val r = runCatching { adoptServerStateRequest() }.getOrNull() ?: return false
        val body = r.body()?.use { it.string() }
        // Only a 404 marks the service unavailable; other errors keep the previous value.
        if (r.code() == 404) available = false
        if (!r.isSuccessful || body == null) return false
        return adoptStatus(body)
    }

    suspend fun refreshStatus() { adoptServerState() }

    private suspend fun adoptStatus(body: String): Boolean {
        // A parseable body shows the service exists, so available becomes true.
        val o = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return false
        available = true
        val ride = o["enabled"]?.jsonPrimitive?.booleanOrNull
        val profile = o["profileEnabled"]?.jsonPrimitive?.booleanOrNull
        stateMutex.withLock {
            // The server's profile switch is applied first. The ride switch changes only when it
            // differs from local: true just sets enabled, false goes through
            // withRideDisabled(false), and a missing value leaves it alone.
            var next = state.withServerProfile(profile, null)
            if (ride != null && ride != next.enabled) next = if (ride) next.copy(enabled = true) else next.withRideDisabled(false)
            save(next)
        }
        // True means kick was called because some class is active.
        if (!state.anyActive) return false
        kick("foreground")
        return true
    }

    /** 用户同意后开启骑行同步。 */
    suspend fun enable(): EnableResult {
        if (available == false) return EnableResult.Unavailable
        if (needsUpdate) return EnableResult.NeedsUpdate
        // An unknown profile switch is sent as on, so enabling ride sync does not turn the garage
        // off.
        val body = CloudSyncClasses.putBody(true, state.profileOn ?: true, CONSENT_REV, false)
        val r = runCatching { enableRequest(body.toBody()) }.getOrNull() ?: return EnableResult.Failed
        val text = r.body()?.use { it.string() }
        // The success body is read first; for a 400, the error body is checked for the
        // consent_outdated code.
        if (r.code() == 400 && Api.envelopeCode(r.errorBody()?.string().orEmpty()) == "consent_outdated") {
            needsUpdate = true
            return EnableResult.NeedsUpdate
        }
        if (r.code() == 404) { available = false; return EnableResult.Unavailable }
        if (!r.isSuccessful) return EnableResult.Failed
        // Stamping the account here makes kick accept only this user later.
        stateMutex.withLock { save(state.copy(enabled = true, account = ProfileStore.accountId)) }
        // The reply is adopted like a status fetch, which may kick a round itself; the ledger kick
        // follows either way.
        text?.let { adoptStatus(it) }
        kick("ledger")
        return EnableResult.Ok
    }

    /** 关闭骑行同步;[deleteCloud] 时服务端删掉已上传的骑行数据。 */
    suspend fun disable(deleteCloud: Boolean): Boolean {
        // The garage switch is sent as it stands, so only ride sync changes.
        val body = CloudSyncClasses.putBody(false, state.profileOn ?: true, null, deleteCloud)
        val r = runCatching { disableRequest(body.toBody()) }.getOrNull() ?: return false
        r.body()?.close()
        if (!r.isSuccessful) return false
        // Local state changes only after the server accepted the change.
        stateMutex.withLock { save(state.withRideDisabled(deleteCloud)) }
        return true
    }

    /** 开关车库同步;关且 [deleteCloud] 时服务端删掉车库与照片。 */
    suspend fun setProfile(on: Boolean, deleteCloud: Boolean): Boolean {
        val body = CloudSyncClasses.putBody(null, on, null, deleteCloud)
        val r = runCatching { setProfileRequest(body.toBody()) }.getOrNull() ?: return false
        r.body()?.close()
        if (!r.isSuccessful) return false
        stateMutex.withLock { save(state.withProfileSet(on, deleteCloud)) }
        // Turning the garage on starts a round; turning it off does not.
        if (on) kick("garage")
        return true
    }

    // ── 账号事件 ───────────────────────────────────────────────────────────

    /** 登录:换账号时同步状态从头来,再取服务端设置。 */
    fun onLogin(accountId: String?) {
        // A null id or the same account keeps existing marks and cursors; a different account
        // starts from a fresh state owned by it.
        if (accountId != null && state.account != accountId) {
            save(SyncState(account = accountId))
        }
        // The server settings are fetched whether or not the account changed.
        scope.launch { onLoginAdopt() }
    }

    /** 清本机数据:同步记录一并忘掉。 */
    fun onPurge() {
        // Stops a pending retry and replaces the state with a default SyncState.
        retryJob?.cancel()
        failures = 0
        status = Status.Idle
        save(SyncState())
    }

    fun noteTrackRemoved(id: String) {
        // Only ids with a sync mark are queued, since an item never synced has nothing to delete
        // in the cloud; ids are lowercased to match mark keys.
        if (!state.enabled || state.tracks[id.lowercase()] == null) return
        // runBlocking lets this non-suspending caller take the mutex; the caller's thread waits
        // until the lock is free.
        runBlocking { stateMutex.withLock { save(state.copy(pendingTrackDeletes = state.pendingTrackDeletes + id.lowercase())) } }
        kick("track-removed")
    }

    fun noteRouteRemoved(id: String) {
        if (!state.enabled || state.routes[id.lowercase()] == null) return
        runBlocking { stateMutex.withLock { save(state.copy(pendingRouteDeletes = state.pendingRouteDeletes + id.lowercase())) } }
        kick("route-removed")
    }

    /**
     * 本机改车库时打时间戳:新车 / 改过的车刷新 updatedAt,删掉的车记墓碑,
     * 有变化且车库同步开着就排一轮。
     */
    fun stampProfile(old: UserProfile, updated: UserProfile): UserProfile {
        // Writes made by syncGarage while adopting a pulled garage come back unchanged.
        if (adopting) return updated
        val now = System.currentTimeMillis()
        val d = runBlocking {
            stateMutex.withLock {
                // diffGarage sees the old and new vehicles plus the stored tombstones and current
                // stamp; state is saved only when something changed.
                CloudSyncLogic.diffGarage(old.vehicles, updated.vehicles, state.garageDeleted, state.currentAt, now)
                    .also { if (it.changed) save(state.copy(garageDeleted = it.deleted, currentAt = it.currentAt)) }
            }
        }
        if (!d.changed) return updated
        kick("garage")
        // The returned profile carries the stamped vehicles, so callers must keep this copy rather
        // than the one passed in.
        return updated.copy(vehicles = d.vehicles)
    }

    /** 演示态:直接摆出开关与状态(只给 harness 用)。 */
    internal fun stageFixture(enabled: Boolean, status: Status, lastSyncMs: Long) {
        state = state.copy(enabled = enabled, profileOn = true, lastSyncMs = lastSyncMs)
        available = true
        this.status = status
    }

    // ── 各步 ───────────────────────────────────────────────────────────────

    /** 上传本机改过的路迹(元数据 + gzip 点)。 */
    suspend fun pushTracks(me: String): Boolean {
        TrackStore.awaitLoaded()
        var ok = true
        // Only this account's tracks are used; unowned ones are claimed for me before upload.
        val mine = CloudSyncOwner.filterMine(TrackStore.tracks, me) { it.owner }
        TrackStore.setOwner(mine.filter { it.owner == null }.map { it.id }.toSet(), me)
        for (t in mine) {
            val id = t.id.lowercase()
            // The ride ledger entry is part of the metadata, so a change to that entry alone
            // changes the fingerprint and re-uploads the track.
            val meta = CloudSyncWire.trackMeta(t, ride = RideLedger.entryForTrackNow(t.id))
            val fp = CloudSyncWire.fingerprint(meta)
            if (state.tracks[id]?.fp == fp) continue
            val pts = TrackStore.load(t.id)
            val metaPart = MultipartBody.Part.createFormData("meta", "meta.json", meta.toRequestBody(JSON))
            val ptsPart = MultipartBody.Part.createFormData(
                "points", "points.json.gz", CloudSyncWire.gzipPoints(pts).toRequestBody(GZIP),
            )
            val ver = putVersion(runCatching { putTrackRequest(id, metaPart, ptsPart) }.getOrNull(), "version")
            // A failed upload keeps the old mark, so the track is retried next round while the
            // other tracks still upload.
            if (ver == null) { ok = false; continue }
            stateMutex.withLock { save(state.copy(tracks = state.tracks + (id to SyncMark(fp, ver)))) }
        }
        return ok
    }

    /** 上传本机改过的路线。 */
    suspend fun pushRoutes(me: String): Boolean {
        var ok = true
        val mine = CloudSyncOwner.filterMine(RouteLibrary.routes, me) { it.owner }
        RouteLibrary.setOwner(mine.filter { it.owner == null }.map { it.id }.toSet(), me)
        for (r in mine) {
            val id = r.id.lowercase()
            val doc = CloudSyncWire.routeDoc(r)
            val fp = CloudSyncWire.fingerprint(doc)
            // Same fingerprint test as tracks: a route whose document matches its mark is not
            // sent.
            if (state.routes[id]?.fp == fp) continue
            val ver = putVersion(runCatching { putRouteRequest(id, doc.toRequestBody(JSON)) }.getOrNull(), "version")
            if (ver == null) { ok = false; continue }
            stateMutex.withLock { save(state.copy(routes = state.routes + (id to SyncMark(fp, ver)))) }
        }
        return ok
    }

    /** 把本机删掉的路迹 / 路线在云端也删掉;404 也算删掉了。 */
    suspend fun pushDeletes(me: String): Boolean {
        var ok = true
        for (id in state.pendingTrackDeletes) {
            val r = runCatching { pushDeleteTrackRequest(id) }.getOrNull()
            r?.body()?.close()
            // A 404 counts as deleted. On success, the pending id and its mark are dropped
            // together; failures stay queued.
            if (r == null || !(r.isSuccessful || r.code() == 404)) { ok = false; continue }
            stateMutex.withLock { save(state.copy(pendingTrackDeletes = state.pendingTrackDeletes - id, tracks = state.tracks - id)) }
        }
        for (id in state.pendingRouteDeletes) {
            val r = runCatching { pushDeleteRouteRequest(id) }.getOrNull()
            r?.body()?.close()
            if (r == null || !(r.isSuccessful || r.code() == 404)) { ok = false; continue }
            stateMutex.withLock { save(state.copy(pendingRouteDeletes = state.pendingRouteDeletes - id, routes = state.routes - id)) }
        }
        return ok
    }

    /** 拉取游标之后的路迹变化,按 [CloudSyncLogic.pullAction] 决定增 / 换 / 删。 */
    suspend fun pullTracks(me: String): Boolean {
        TrackStore.awaitLoaded()
        // A failed or malformed page returns false before anything changes.
        val page = pullPage(runCatching { pullTracksRequest(state.trackCursor) }.getOrNull()) ?: return false
        val local = TrackStore.tracks.associateBy { it.id.lowercase() }
        val removes = mutableSetOf<String>()
        val upserts = mutableListOf<Pair<RecordedTrack, List<TrackPoint>?>>()
        val marks = state.tracks.toMutableMap()
        var ok = true
        for (item in page.items) {
            // Items without an id are skipped; ids are lowercased to match the marks and the local
            // map. A missing version reads as 0.
            val id = item["id"]?.jsonPrimitive?.content?.lowercase() ?: continue
            val deleted = item["deleted"]?.jsonPrimitive?.booleanOrNull ?: false
            val ver = item["version"]?.jsonPrimitive?.intOrNull ?: 0
            val meta = item["meta"] as? JsonObject
            val parsed = meta?.let { CloudSyncWire.parseTrackMeta(it) }
            val t = local[id]
            val localFp = t?.let { CloudSyncWire.fingerprint(CloudSyncWire.trackMeta(it, ride = RideLedger.entryForTrackNow(it.id))) }
            val remoteFp = meta?.let { CloudSyncWire.fingerprint(it.toString()) }
            // The second flag marks an item that claims to exist but whose meta did not parse.
            // pullAction then decides from the server version, local fingerprint, stored mark and
            // remote fingerprint.
            val action = CloudSyncLogic.pullAction(deleted, !deleted && parsed == null, ver, localFp, marks[id], remoteFp)
            when (action) {
                // The !! relies on REMOVE coming back only for a track present locally; its
                // original-case id is what TrackStore receives.
                CloudSyncLogic.PullAction.REMOVE -> { removes.add(t!!.id); marks.remove(id) }
                CloudSyncLogic.PullAction.INSERT, CloudSyncLogic.PullAction.REPLACE -> {
                    // Points come from a second request; a failure skips this item and holds the
                    // cursor back.
                    val pts = pullPoints(id)
                    if (pts == null) { ok = false; continue }
                    // Pulled tracks are stored as owned by me, and the mark records the remote
                    // fingerprint and version.
                    upserts.add(parsed!!.copy(owner = me) to pts)
                    marks[id] = SyncMark(remoteFp!!, ver)
                }
                CloudSyncLogic.PullAction.SKIP -> Unit
            }
        }
        if (removes.isNotEmpty() || upserts.isNotEmpty()) TrackStore.applyCloud(removes, upserts)
        stateMutex.withLock {
            // Marks for items handled on this page are saved even on failure. The cursor advances
            // only when every item succeeded, so a failed page is pulled again from the same
            // cursor.
            save(state.copy(tracks = marks, trackCursor = if (ok) page.cursor else state.trackCursor))
        }
        return ok
    }

    private suspend fun pullPoints(id: String): List<TrackPoint>? {
        val r = runCatching { pullTrackPointsRequest(id) }.getOrNull() ?: return null
        val bytes = r.body()?.use { it.bytes() }
        if (!r.isSuccessful || bytes == null) return null
        return CloudSyncWire.gunzipPoints(bytes)
    }

    /** 拉取游标之后的路线变化。 */
    suspend fun pullRoutes(me: String): Boolean {
        // Routes carry the whole doc in the page, so there is no second fetch. The cursor always
        // advances, and the step returns true once the page is read.
        val page = pullPage(runCatching { pullRoutesRequest(state.routeCursor) }.getOrNull()) ?: return false
        val local = RouteLibrary.routes.associateBy { it.id.lowercase() }
        val removes = mutableSetOf<String>()
        val upserts = mutableListOf<SavedRoute>()
        val marks = state.routes.toMutableMap()
        for (item in page.items) {
            val id = item["id"]?.jsonPrimitive?.content?.lowercase() ?: continue
            val deleted = item["deleted"]?.jsonPrimitive?.booleanOrNull ?: false
            val ver = item["version"]?.jsonPrimitive?.intOrNull ?: 0
            val doc = item["doc"] as? JsonObject
            val parsed = doc?.let { CloudSyncWire.parseRouteDoc(it) }
            val r = local[id]
            val localFp = r?.let { CloudSyncWire.fingerprint(CloudSyncWire.routeDoc(it)) }
            val remoteFp = doc?.let { CloudSyncWire.fingerprint(it.toString()) }
            when (CloudSyncLogic.pullAction(deleted, !deleted && parsed == null, ver, localFp, marks[id], remoteFp)) {
                CloudSyncLogic.PullAction.REMOVE -> { removes.add(r!!.id); marks.remove(id) }
                CloudSyncLogic.PullAction.INSERT, CloudSyncLogic.PullAction.REPLACE -> {
                    upserts.add(parsed!!.copy(owner = me))
                    marks[id] = SyncMark(remoteFp!!, ver)
                }
                CloudSyncLogic.PullAction.SKIP -> Unit
            }
        }
        if (removes.isNotEmpty() || upserts.isNotEmpty()) RouteLibrary.applyCloud(removes, upserts)
        stateMutex.withLock { save(state.copy(routes = marks, routeCursor = page.cursor)) }
        return true
    }

    /** 车库:与远端 doc 合并,有差异再上传;照片按 [CloudSyncLogic.planPhotos] 上传 / 下载 / 删除。 */
    suspend fun syncGarage(me: String): Boolean {
        val r = runCatching { syncGarageRequest() }.getOrNull() ?: return false
        val body = r.body()?.use { it.string() }
        if (!r.isSuccessful || body == null) return false
        val o = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return false
        val remote = CloudSyncWire.parseGarageDoc(o["doc"])
        val now = System.currentTimeMillis()
        val profile = ProfileStore.profile
        // The local side takes the first vehicle as current and uses the stored tombstones and
        // current stamp.
        val local = GarageDoc(profile.vehicles, state.garageDeleted, profile.vehicles.firstOrNull()?.id, state.currentAt)
        val merged = CloudSyncLogic.mergeGarage(local, remote, now)
        // The profile is rewritten only when the merge changed the vehicle list; try/finally
        // clears adopting even if the save throws.
        if (merged.vehicles != profile.vehicles) {
            // Photo paths stay local: the merged copy keeps the local value of each vehicle.
            val paths = profile.vehicles.associate { it.id to it.photoPath }
            adopting = true
            try {
                ProfileStore.save(profile.copy(vehicles = merged.vehicles.map { it.copy(photoPath = paths[it.id]) }))
            } finally { adopting = false }
        }
        // Tombstones and the current stamp are taken from the merge whether or not vehicles
        // changed.
        stateMutex.withLock { save(state.copy(garageDeleted = merged.deleted, currentAt = merged.currentAt)) }
        // The garage is pushed only when the merge differs from the remote; a failed push ends the
        // step before photos.
        if (!CloudSyncLogic.sameGarage(merged, remote)) {
            val put = runCatching { putGarageRequest(CloudSyncWire.garageDoc(merged).toString().toRequestBody(JSON)) }.getOrNull()
            put?.body()?.close()
            if (put?.isSuccessful != true) return false
        }
        // Entries that are not objects or lack a vehicleId are dropped, a missing version is 0,
        // and ids are lowercased.
        val remotePhotos = (o["photos"] as? JsonArray).orEmpty().mapNotNull { e ->
            val p = e as? JsonObject ?: return@mapNotNull null
            val vid = p["vehicleId"]?.jsonPrimitive?.content?.lowercase() ?: return@mapNotNull null
            vid to CloudSyncLogic.RemotePhoto(vid, p["version"]?.jsonPrimitive?.intOrNull ?: 0)
        }.toMap()
        return syncPhotos(merged.vehicles.map { it.id.lowercase() }.toSet(), remotePhotos)
    }

    private suspend fun syncPhotos(ids: Set<String>, remote: Map<String, CloudSyncLogic.RemotePhoto>): Boolean {
        val plan = CloudSyncLogic.planPhotos(ids, VehiclePhotoStore.fingerprints(), state.photos, remote)
        var ok = true
        for (id in plan.upload) {
            // A photo whose file or fingerprint is missing locally is skipped without failing the
            // step.
            val bytes = VehiclePhotoStore.file(id)?.takeIf { it.exists() }?.readBytes() ?: continue
            val fp = VehiclePhotoStore.fingerprints()[id] ?: continue
            val ver = putVersion(runCatching { putPhotoRequest(id, bytes) }.getOrNull(), "version")
            if (ver == null) { ok = false; continue }
            stateMutex.withLock { save(state.copy(photos = state.photos + (id to SyncMark(fp, ver)))) }
        }
        for (id in plan.download) {
            val r = runCatching { getPhotoRequest(id) }.getOrNull()
            val bytes = r?.body()?.use { it.bytes() }
            // A download fails when the request fails, the body is missing, or putQuiet rejects
            // the bytes.
            if (r?.isSuccessful != true || bytes == null || !VehiclePhotoStore.putQuiet(id, bytes)) { ok = false; continue }
            val fp = VehiclePhotoStore.fingerprints()[id] ?: continue
            // The mark pairs the fingerprint of the written file with the remote version, or 0 if
            // the remote list has none.
            stateMutex.withLock { save(state.copy(photos = state.photos + (id to SyncMark(fp, remote[id]?.version ?: 0)))) }
        }
        for (id in plan.deleteRemote) {
            val r = runCatching { deletePhotoRequest(id) }.getOrNull()
            r?.body()?.close()
            // A 404 counts as deleted here too.
            if (r == null || !(r.isSuccessful || r.code() == 404)) { ok = false; continue }
            stateMutex.withLock { save(state.copy(photos = state.photos - id)) }
        }
        for (id in plan.deleteLocal) {
            // Local deletions always drop the mark, whatever deleteQuiet did.
            VehiclePhotoStore.deleteQuiet(id)
            stateMutex.withLock { save(state.copy(photos = state.photos - id)) }
        }
        return ok
    }

    /** 台账:远端与本机按 [RideLedgerMerge.merge] 合并,本机落地;与远端不同则回传。 */
    suspend fun syncLedger(me: String): Boolean {
        val r = runCatching { syncLedgerRequest() }.getOrNull() ?: return false
        val body = r.body()?.use { it.bytes() }
        if (!r.isSuccessful || body == null) return false
        // A body starting with the gzip magic bytes is decoded as gzip; anything else is read as
        // JSON text, as before the first upload.
        val remote = (if (gzipped(body)) RideLedgerWire.decodeGz(body) else RideLedgerWire.decodeDocJson(String(body)))
            ?: return false
        val now = System.currentTimeMillis()
        // This account's syncable entries are merged with the remote ones, and the result is
        // written locally before any upload.
        val merged = RideLedgerMerge.merge(RideLedger.syncable(me), remote.entries, now)
        RideLedger.cloudAdopt(merged, me, now)
        // An unchanged result needs no upload; otherwise the merge is sent back gzipped with the
        // remote passthrough kept.
        if (RideLedgerMerge.same(merged, remote.entries)) return true
        val out = RideLedgerWire.encodeGz(merged, remote.passthrough).toRequestBody(GZIP)
        val put = runCatching { putLedgerRequest(out) }.getOrNull()
        put?.body()?.close()
        // A failed upload fails the step, though the local merge is already applied.
        return put?.isSuccessful == true
    }

    // ── 线上小工具 ─────────────────────────────────────────────────────────

    private class Page(val items: List<JsonObject>, val cursor: String)

    private fun pullPage(r: retrofit2.Response<okhttp3.ResponseBody>?): Page? {
        r ?: return null
        val body = r.body()?.use { it.string() }
        if (!r.isSuccessful || body == null) return null
        val o = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        /**
         * Any item that is not an object makes the whole page invalid; a missing items array gives
         * an empty page, and a missing cursor an empty string.
         */
        val items = runCatching { o["items"]?.jsonArray.orEmpty().map { it.jsonObject } }.getOrNull() ?: return null
        return Page(items, o["cursor"]?.jsonPrimitive?.content.orEmpty())
    }

    private fun putVersion(r: retrofit2.Response<okhttp3.ResponseBody>?, key: String): Int? {
        r ?: return null
        val body = r.body()?.use { it.string() }
        if (!r.isSuccessful) return null
        // A successful reply without a readable version yields 0, not null; null means no response
        // or an error status. For example, a 200 with body {} gives 0.
        return runCatching { Json.parseToJsonElement(body ?: "").jsonObject[key]?.jsonPrimitive?.intOrNull }.getOrNull() ?: 0
    }

    // The gzip magic number 1f 8b.
    private fun gzipped(b: ByteArray) = b.size >= 2 && b[0] == 0x1f.toByte() && b[1] == 0x8b.toByte()

    private fun JsonObject.toBody() = toString().toRequestBody(JSON)

    private val JSON = "application/json".toMediaType()
    private val GZIP = "application/gzip".toMediaType()
}
