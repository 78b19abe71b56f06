/*
 * Keeps the rider's recorded tracks as a Compose-observable list, persisted as a summary index
 * plus one points file per track, and journals the in-progress recording session alongside them.
 * `init` must run first: it sets the context and loads the index in the background, then completes
 * `loadedSignal`. Every index writer awaits that signal and then takes `mutex` to update `tracks`
 * and rewrite the whole index. The session journal is guarded by its own `sessionMutex`.
 * `purgeAll` bumps `generation` so that a load still in flight cannot restore the cleared list.
 */
package cn.galnevia.app.data

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * 路迹持久库。最新在前、封顶 [MAX_TRACKS]；
 * 每条路迹的点落各自 `files/tracks/{id}.json`，索引 `index.json` 只存摘要。
 */
object TrackStore {
    /** 库容上限。 */
    const val MAX_TRACKS = 100
    private const val PREFS = "galnevia"
    /**
     * Read in `init` with a default of true.
     */
    private const val KEY_AUTO_RECORD = "wt_track_auto_record"
    private const val DIR = "tracks"
    private const val INDEX = "index.json"
    /**
     * Both session files live in the tracks directory, so `purgeAll` deletes them together with
     * the index.
     */
    private const val SESSION = "rec-session.jsonl"   // 录制会话追记文件
    private const val SESSION_STOPPED = "rec-session.stopped" // 用户点"停止"的标记

    /**
     * Set only by `init`. Any member that touches files before then throws; `hasPoints` checks
     * `isInitialized` and returns false instead.
     */
    internal lateinit var appCtx: Context
    /**
     * `Mutex` is not reentrant, so none of the methods holding it call another method that also
     * locks it.
     */
    internal val mutex = Mutex()                       // 保护索引的 read-modify-write
    // purgeAll 时 +1，使上一代的进行中加载作废、不覆盖清空后的 tracks。
    internal var generation = 0
    /**
     * `Main.immediate` keeps the `tracks` and `loaded` state writes on the main thread. With
     * `SupervisorJob`, one failed launch does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 索引加载完成信号——[add]/[remove] 等写前 await，init 加载完成即 complete。 */
    internal val loadedSignal = CompletableDeferred<Unit>()

    var tracks: List<RecordedTrack> by mutableStateOf(emptyList()); internal set
    var loaded: Boolean by mutableStateOf(false); internal set

    /**
     * Stays true until `init` reads the saved preference.
     */
    private var autoRecordState: Boolean by mutableStateOf(true)

    /** 录制会话的锁，与索引锁分开。 */
    private val sessionMutex = Mutex()

    /** 会话文件每次开/清 +1，供界面观察。 */
    var sessionRevision: Int by mutableStateOf(0); private set

    /** 全局开关"自动记录行程"；默认开，写入时持久化到偏好。 */
    var autoRecord: Boolean
        get() = autoRecordState
        set(value) {
            // The state changes at once, while `apply()` writes the preference in the background.
            // This uses `appCtx`, so it needs `init` first.
            autoRecordState = value
            appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_RECORD, value).apply()
        }

    /**
     * 当前录制会话的行程 id。
     * 必须 @Volatile：写在会话锁内，读在 IO 线程（[prunePhotos]）。
     */
    @Volatile
    internal var pendingTripId: String? = null

    /** 读取自动记录开关（默认开），并在后台加载索引。 */
    fun init(context: Context) {
        appCtx = context.applicationContext
        autoRecordState = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_RECORD, true)
        // Captured before launching so the check after the load can see whether `purgeAll` ran in
        // the meantime.
        val gen = generation   // 记下本代，加载完仅当未被作废才写 tracks
        scope.launch {
            val idx = readIndex()
            // On a generation mismatch the stale index is dropped entirely. `purgeAll` has already
            // set `loaded` and completed the signal.
            if (gen == generation) { tracks = idx; prunePhotos(idx); loaded = true; loadedSignal.complete(Unit) }
        }
    }

    /**
     * 按剩余库删孤儿行程的照片目录。
     * 含 [pendingTripId]：在途会话的照片须保留。
     */
    internal fun prunePhotos(kept: List<RecordedTrack>) {
        // Example: kept tracks a and b with pending trip c keep the photo folders a, b and c.
        TripPhotoStore.prune(kept.map { it.id } + listOfNotNull(pendingTripId))
    }

    /** 等索引首次加载完成。 */
    suspend fun awaitLoaded() = loadedSignal.await()

    /** 存入一条新路迹（最新在前），封顶 [MAX_TRACKS]。加载完成前不写，防以空缓存覆盖旧库。 */
    suspend fun add(track: RecordedTrack, points: List<TrackPoint>, source: String = "record", credit: Boolean = true) {
        // Filtering `tracks` before the first load would write an index holding only the new
        // track.
        awaitLoaded()
        // With `credit` false, both the rider stats and the ledger are skipped.
        if (credit && RiderStats.recordRide(RideCredit.fromTrack(track))) RiderStats.syncSoon()
        val owned = if (track.owner != null) track else track.copy(owner = ProfileStore.accountId)   // 无归属时归当前账户
        if (credit) RideLedger.recordTrack(owned, points, source)
        mutex.withLock {
            // 先落点文件再入库
            withContext(Dispatchers.IO) { writePoints(owned.id, points) }
            // A track whose id already exists is moved to the front. Example: with [b, a], adding
            // a gives [a, b].
            val all = listOf(owned) + tracks.filter { it.id != owned.id }
            val newTracks = all.take(MAX_TRACKS)
            withContext(Dispatchers.IO) {
                // Example: 100 stored plus one new gives 101. The oldest is dropped from the index
                // and its points file is deleted.
                all.drop(MAX_TRACKS).forEach { pointsFile(it.id).delete() }
                prunePhotos(newTracks)
            }
            tracks = newTracks
            writeIndex(newTracks)
        }
        CloudSync.kick("track-saved")
    }

    /** 删除一条路迹及其点文件。 */
    suspend fun remove(id: String) {
        awaitLoaded()
        // Set inside the lock so the cloud and ledger calls can run after the lock is released.
        var changed = false
        mutex.withLock {
            val next = tracks.filter { it.id != id }
            // An unknown id leaves the size unchanged, so nothing is written and no removal is
            // reported.
            if (next.size != tracks.size) {
                changed = true
                withContext(Dispatchers.IO) {
                    pointsFile(id).delete()
                    prunePhotos(next)
                }
                tracks = next
                writeIndex(next)
            }
        }
        if (changed) {
            CloudSync.noteTrackRemoved(id)
            RideLedger.detachTrack(id)
        }
    }

    /** 合入云端差异：先删 [removes]，再写入 [upserts]（带点的落点文件），按新到旧排序并封顶。 */
    suspend fun applyCloud(removes: Set<String>, upserts: List<Pair<RecordedTrack, List<TrackPoint>?>>) {
        awaitLoaded()
        mutex.withLock {
            // Removals are applied first, so an id found in both `removes` and `upserts` ends up
            // indexed with the upserted entry.
            val merged = tracks.filter { it.id !in removes }.associateBy { it.id }.toMutableMap()
            withContext(Dispatchers.IO) { removes.forEach { pointsFile(it).delete() } }
            for ((t, pts) in upserts) {
                merged[t.id] = t
                // A null points list replaces only the summary and leaves any existing points file
                // in place.
                if (pts != null) withContext(Dispatchers.IO) { writePoints(t.id, pts) }
            }
            // Unlike `add`, order here is by `createdAt`, so an upsert is not forced to the front.
            val all = merged.values.sortedByDescending { it.createdAt }   // 最新在前
            val capped = all.take(MAX_TRACKS)
            withContext(Dispatchers.IO) {
                all.drop(MAX_TRACKS).forEach { pointsFile(it.id).delete() }
                prunePhotos(capped)
            }
            tracks = capped
            writeIndex(capped)
        }
    }

    /** 把 [ids] 中归属不同的路迹改归 [owner]；无变化则不写盘。 */
    suspend fun setOwner(ids: Set<String>, owner: String) {
        // Returns before awaiting the load, so an empty set never blocks.
        if (ids.isEmpty()) return
        awaitLoaded()
        mutex.withLock {
            // This check skips the disk write when every listed track already has this owner.
            if (tracks.any { it.id in ids && it.owner != owner }) {
                val next = tracks.map { if (it.id in ids && it.owner != owner) it.copy(owner = owner) else it }
                tracks = next
                writeIndex(next)
            }
        }
    }

    /** 该路迹的点文件是否在盘上。 */
    fun hasPoints(id: String): Boolean = this::appCtx.isInitialized && pointsFile(id).exists()

    /**
     * 用户改名。标题规范化后不合法、与原名相同或路迹已不在库里时不写盘。
     * 已发布且尚无发布标题的，保留原标题作发布标题。
     * 成功返回 true 并触发同步。
     */
    suspend fun rename(id: String, raw: String): Boolean {
        awaitLoaded()
        var renamed = false
        mutex.withLock {
            // An early return leaves `renamed` false, so the caller gets false and no sync runs.
            val t = tracks.find { it.id == id } ?: return@withLock
            val newTitle = TrackTitle.normalize(raw)
            // The old title is normalized too, so a raw input that normalizes to the current title
            // counts as unchanged.
            if (!TrackTitle.isValidRename(newTitle) || newTitle == TrackTitle.normalize(t.title)) return@withLock
            val renamedTrack = t.copy(
                title = newTitle,
                publishedTitle = if (t.published && t.publishedTitle == null) t.title else t.publishedTitle
            )
            val next = tracks.map { if (it.id == id) renamedTrack else it }
            tracks = next
            writeIndex(next)
            renamed = true
            Log.d("TrackStore", "改名:已写盘 $id")
        }
        if (!renamed) {
            Log.d("TrackStore", "改名:未写盘(与原名相同 / 不合法 / 已不在库里)$id")
            return false
        }
        CloudSync.kick("track-renamed")
        return true
    }

    /** 用 [transform] 更新一条路迹的发布状态；路迹不在库里时不写盘。之后总会触发同步。 */
    suspend fun markPublished(id: String, transform: (RecordedTrack) -> RecordedTrack) {
        awaitLoaded()
        mutex.withLock {
            if (tracks.none { it.id == id }) return@withLock
            // `transform` runs while the index lock is held.
            val next = tracks.map { if (it.id == id) transform(it) else it }
            tracks = next
            writeIndex(next)
        }
        // The sync is requested even when the id was not found.
        CloudSync.kick("track-published")
    }

    /** 读 [id] 的行程点。文件缺失/损坏返回空。 */
    suspend fun load(id: String): List<TrackPoint> = withContext(Dispatchers.IO) {
        // A missing file and a corrupt file both yield an empty list, which looks the same as a
        // track with no points.
        runCatching { trackJson.decodeFromString<List<TrackPoint>>(pointsFile(id).readText()) }.getOrDefault(emptyList())
    }

    /** 清空库：作废在途加载，清内存后在后台删除文件。 */
    fun purgeAll(): Job {
        // Bumped before anything else so a pending `init` load sees the mismatch.
        generation++
        tracks = emptyList()
        sessionRevision++
        loaded = true
        // Lets any writer waiting in `awaitLoaded` continue against the empty list.
        loadedSignal.complete(Unit)
        // Deletion happens in the background. The returned Job lets a caller wait for it.
        return scope.launch { withContext(Dispatchers.IO) { dir().deleteRecursively() } }
    }

    // ── 录制会话文件 rec-session.jsonl：首行为会话信息，其后每采一点追记一行 ──

    /** 录制开始开会话（清旧文件、写首行）。 */
    suspend fun journalOpen(startMs: Long, tripId: String? = null) {
        sessionMutex.withLock {
            // Set before the header is written so that a prune running meanwhile already keeps
            // this trip's photos.
            pendingTripId = tripId
            withContext(Dispatchers.IO) {
                dir().mkdirs()
                // A stop marker left from an earlier session would otherwise make the new one read
                // as stopped.
                stoppedFile().delete()
                val header = buildJsonObject {
                    put("startMs", startMs)
                    // A null `tripId` is written as JSON null, which `contentOrNull` turns back
                    // into null.
                    put("tripId", tripId)
                }
                // `writeText` truncates, so any earlier session's points are discarded.
                sessionFile().writeText(header.toString() + "\n")
            }
            sessionRevision++
        }
    }

    /** 点采到即追记一行。 */
    suspend fun journalAppend(p: TrackPoint) {
        sessionMutex.withLock {
            // Each point is one self-contained JSON line, and the file is opened and closed on
            // every append.
            withContext(Dispatchers.IO) { sessionFile().appendText(trackJson.encodeToString(p) + "\n") }
        }
    }

    /** 可恢复的会话：点数多于 5 才算，否则 null。 */
    suspend fun pendingSession(): PendingSession? = readSession()
        ?.takeIf { it.points.size > 5 }

    /** 读会话，不设点数门槛。无文件/损坏/空→null。 */
    suspend fun readSession(): PendingSession? = sessionMutex.withLock {
        withContext(Dispatchers.IO) {
            // One malformed line, or a header without `startMs`, makes the whole read return null.
            runCatching {
                val file = sessionFile()
                if (!file.exists()) return@runCatching null
                // Blank lines are skipped, so a trailing newline adds no empty point.
                val lines = file.readLines().filter { it.isNotBlank() }
                if (lines.isEmpty()) return@runCatching null
                val header = trackJson.parseToJsonElement(lines.first()).jsonObject
                val points = lines.drop(1).map { trackJson.decodeFromString<TrackPoint>(it) }
                // If the marker is missing or its text is not a number, `stoppedAtMs` is null.
                val stoppedAt = stoppedFile().takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()
                PendingSession(
                    startMs = header["startMs"]!!.jsonPrimitive.long,
                    tripId = header["tripId"]?.jsonPrimitive?.contentOrNull,
                    points = points,
                    stoppedAtMs = stoppedAt,
                )
            }.getOrNull()
        }
    }

    /** 用户点"停止录制"——记下停止时刻。 */
    suspend fun markSessionStopped(atMs: Long) {
        sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                dir().mkdirs()
                // Only the marker is written. The session file stays readable for recovery.
                stoppedFile().writeText(atMs.toString())
            }
        }
    }

    /** 只清"已停录"标记，会话文件保留。 */
    suspend fun clearSessionStopped() {
        sessionMutex.withLock {
            withContext(Dispatchers.IO) { stoppedFile().delete() }
        }
    }

    /** 清会话（收束/丢弃后删文件）。 */
    suspend fun clearSession() {
        sessionMutex.withLock {
            // Clearing this lets the next prune remove the trip's photos unless the trip was
            // indexed.
            pendingTripId = null
            withContext(Dispatchers.IO) {
                sessionFile().delete()
                stoppedFile().delete()
            }
            sessionRevision++
        }
    }

    /** 自检用：在锁内重读 `index.json`。 */
    internal suspend fun reloadForSelfTest(): List<RecordedTrack> = mutex.withLock { readIndex() }

    // ── 文件路径/IO ──

    internal fun dir(): File = File(appCtx.filesDir, DIR)

    /**
     * The id is used directly as the file name.
     */
    internal fun pointsFile(id: String): File = File(dir(), "$id.json")

    internal fun sessionFile(): File = File(dir(), SESSION)

    internal fun stoppedFile(): File = File(dir(), SESSION_STOPPED)

    internal suspend fun readIndex(): List<RecordedTrack> = withContext(Dispatchers.IO) {
        // `AtomicFile.readFully` first restores the backup left by an interrupted write. A missing
        // or unparsable index yields an empty list.
        runCatching { trackJson.decodeFromString<List<RecordedTrack>>(AtomicFile(File(dir(), INDEX)).readFully().decodeToString()) }
            .getOrDefault(emptyList())
    }

    private suspend fun writeIndex(list: List<RecordedTrack>) {
        withContext(Dispatchers.IO) {
            dir().mkdirs()
            val file = AtomicFile(File(dir(), INDEX))
            // The new content is written aside and swapped in only by `finishWrite`, so readers
            // see either the old index or the new one.
            val out = file.startWrite()
            try {
                out.write(trackJson.encodeToString(list).toByteArray())
                file.finishWrite(out)
            } catch (e: Throwable) {
                // Discards the partial write, keeping the previous index, then rethrows to the
                // caller.
                file.failWrite(out)
                throw e
            }
        }
    }

    /** 落点文件；失败只记日志。 */
    internal fun writePoints(id: String, points: List<TrackPoint>) {
        // Errors are caught and logged here, so callers proceed as if the write succeeded.
        runCatching {
            dir().mkdirs()
            pointsFile(id).writeText(trackJson.encodeToString(points))
        }.exceptionOrNull()?.let { Log.d("TrackStore", "点文件落盘失败 $id: ${it.message}") }
    }
}
