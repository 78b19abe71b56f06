/*
 * Keeps a single pending-resume record for a navigation run in memory and mirrors it to a JSON
 * file in the no-backup directory. A seed is staged under a session number, then made live by a
 * commit carrying the same number. After that, GPS fixes and rider edits replace the live copy and
 * queue a write. All writes and asynchronous deletes go through one single-thread executor, so
 * they reach disk in the order they were issued. Every update path needs a prior stage call,
 * because that is where the application context is remembered.
 */
package cn.galnevia.app.navi

import android.content.Context
import android.util.Log
import cn.galnevia.app.data.ProfileStore
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json

/**
 * 续导意图的暂存、提交、落盘、读取与清除。唯一的写盘都在单线程 [io] 上；途经点与终点怎么变，全交给 [NaviResumeRules]。
 *
 * 路段开始前 [stage]、开始后 [commit]；之后由 [onLocation] 随每个 GPS 点推进，
 * [addRiderVia] / [removeRiderVia] / [setEnd] / [restoreEnd] 跟着骑手的改动刷新。
 */
object NaviResumeStore {

    /**
     * [stage] 与 [commit] 之间的暂存（会话号 → 种子）。
     */
    @Volatile private var staged: Pair<Long, NaviResumeSeed>? = null

    /**
     * The committed seed. Each update replaces it with a new copy and then writes that copy; while
     * it is null, every update call returns early.
     */
    @Volatile private var live: NaviResumeSeed? = null

    /**
     * Set only by stage. onLocation and the rider-edit methods take no Context, so they do nothing
     * until stage has run once.
     */
    @Volatile private var appCtx: Context? = null

    /** 上一次节流写盘的时刻。 */
    private var lastBeatMs: Long = 0L

    private const val FILE = "navi-resume.json"
    private const val TMP = "navi-resume.json.tmp"

    /**
     * 位置无变化时两次写盘之间的最短间隔。
     */
    const val BEAT_MS = 15_000L
    /**
     * Unknown keys are ignored so read can still parse a file that has extra fields; fields left
     * at their defaults are not written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }
    /**
     * One thread keeps writes and deletes in submission order, so an earlier queued write cannot
     * land after a later one.
     */
    private val io = Executors.newSingleThreadExecutor()

    private fun file(ctx: Context) = File(ctx.noBackupFilesDir, FILE)

    /**
     * 暂存一份种子，等同一会话的 [commit] 才生效。
     */
    fun stage(ctx: Context, session: Long, seed: NaviResumeSeed) {
        appCtx = ctx.applicationContext
        staged = session to seed
    }

    /**
     * 时间戳取 commit（生效时刻）而非 stage（暂存时刻）；没有暂存或会话号不符时什么也不做。
     */
    fun commit(ctx: Context, session: Long) {
        // For example, if session 7 is staged, commit(8) returns and leaves the staging intact,
        // while commit(7) consumes it.
        val snapshot = staged?.takeIf { (id, _) -> id == session }?.second ?: return
        staged = null
        val now = System.currentTimeMillis()
        val seed = snapshot.copy(aliveAtMs = now, savedAtMs = now)
        live = seed
        // Restarting the heartbeat clock means the first unchanged GPS fix after a commit waits a
        // full BEAT_MS before it writes.
        lastBeatMs = now
        write(ctx.applicationContext, seed)
    }

    /**
     * GPS 入口：交给 [NaviResumeRules.markPassed] 更新途经点状态。有变化立即落盘，否则至多每 [BEAT_MS] 落盘一次。
     */
    fun onLocation(lat: Double, lon: Double) {
        val cur = live ?: return
        val ctx = appCtx ?: return
        val now = System.currentTimeMillis()
        val next = NaviResumeRules.markPassed(cur, lat, lon)
        // markPassed returns the same instance when nothing changed. With no change, a fix 10 s
        // after the last beat is skipped, while one at 16 s writes with a fresh savedAtMs.
        if (next === cur && now - lastBeatMs < BEAT_MS) return
        lastBeatMs = now
        val updated = next.copy(savedAtMs = now)
        live = updated
        write(ctx, updated)
    }

    /**
     * 把骑手加的途经点按顺序插入续导意图；30 米内已有途经点时不重复加入。
     */
    fun addRiderVia(lat: Double, lon: Double, name: String, car: RelayPt?) {
        val seed = live ?: return
        val ctx = appCtx ?: return
        val p = RelayPt(lat, lon)
        val existing = seed.via.map { RelayPt(it.lat, it.lon) }
        // The 30 m check covers every via point, including ones already marked passed.
        if (existing.any { RelayGeo.distance(it, p) <= 30.0 }) return
        val end = RelayPt(seed.endLat, seed.endLon)
        // The passed flags, the end point and the optional car position are handed to insertIndex,
        // which picks the slot in the list.
        val idx = RiderViaSeed.insertIndex(existing, seed.via.map { it.passed }, end, car, p)
        val arr = seed.via.toMutableList()
        arr.add(idx, NaviResumeVia(lat, lon, name.ifBlank { null }))
        val next = seed.copy(via = arr, savedAtMs = System.currentTimeMillis())
        live = next
        write(ctx, next)
        NaviDebug.note("续导意图:并入骑手加的途经点(第 ${idx + 1}/${arr.size} 个)")
    }

    /** 移除 30 米内的第一个途经点；没有则不做事。 */
    fun removeRiderVia(lat: Double, lon: Double) {
        val seed = live ?: return
        val ctx = appCtx ?: return
        val p = RelayPt(lat, lon)
        // Only the first via point within 30 m is removed, even when several are that close.
        val idx = seed.via.indexOfFirst { RelayGeo.distance(RelayPt(it.lat, it.lon), p) <= 30.0 }
        if (idx < 0) return
        val next = seed.copy(via = seed.via.filterIndexed { i, _ -> i != idx })
        live = next
        write(ctx, next)
    }

    /**
     * 骑手改终点后把续导意图的终点换掉。
     */
    fun setEnd(lat: Double, lon: Double, name: String) {
        val seed = live ?: return
        val ctx = appCtx ?: return
        val next = NaviResumeRules.withEnd(seed, lat, lon, name)
        val updated = next.copy(savedAtMs = System.currentTimeMillis())
        live = updated
        write(ctx, updated)
        NaviDebug.note("续导意图:终点换成骑手改的「${updated.destName}」(原终点留作趟键)")
    }

    /**
     * 把终点恢复为原终点；没有变化时不写盘。
     */
    fun restoreEnd() {
        val seed = live ?: return
        val ctx = appCtx ?: return
        val next = NaviResumeRules.restoreEnd(seed)
        if (next === seed) return
        live = next
        write(ctx, next)
        NaviDebug.note("续导意图:终点恢复为原终点")
    }

    /**
     * 清空暂存与内存中的续导意图，并在 IO 线程删除文件。ctx 为 null 时用记住的应用上下文；都没有就只清内存。
     */
    fun clear(ctx: Context?) {
        staged = null
        live = null
        // An explicit context wins over the remembered one; with neither, only memory is cleared.
        val c = ctx?.applicationContext ?: appCtx ?: return
        io.execute { runCatching { file(c).delete() } }
    }

    /** 阻塞版清盘：当前线程先删一次，再在 IO 线程删一次并最多等 1 秒，排在它前面的写盘不会把文件写回来。 */
    fun clearBlocking(ctx: Context?) {
        staged = null
        live = null
        val c = ctx?.applicationContext ?: appCtx ?: return
        runCatching { file(c).delete() }
        // The queued delete runs after any writes already waiting on the executor; a timeout or
        // other failure is swallowed by runCatching.
        runCatching { io.submit { file(c).delete() }.get(1, TimeUnit.SECONDS) }
    }

    /**
     * 这份种子是否就是内存里当前的那一份（同 savedAtMs、同 owner）。
     */
    fun committedHere(seed: NaviResumeSeed): Boolean {
        val l = live ?: return false
        // Two seeds count as the same only when both savedAtMs and owner match.
        return l.savedAtMs == seed.savedAtMs && l.owner == seed.owner
    }

    /**
     * Runs on the caller's thread and returns null when the file is missing or cannot be read or
     * parsed.
     */
    fun read(ctx: Context): NaviResumeSeed? = runCatching {
        val f = file(ctx)
        if (!f.exists()) null else json.decodeFromString(NaviResumeSeed.serializer(), f.readText())
    }.getOrNull()

    private fun write(ctx: Context, seed: NaviResumeSeed) {
        // Encoding happens before queueing, so the text captures the seed as it was at call time.
        val text = json.encodeToString(NaviResumeSeed.serializer(), seed)
        io.execute {
            runCatching {
                // 先写临时文件再改名替换，改名失败时删掉旧文件重试
                val dst = file(ctx)
                val tmp = File(dst.parentFile, TMP)
                tmp.writeText(text)
                if (!tmp.renameTo(dst)) {
                    dst.delete()
                    tmp.renameTo(dst)
                }
            }.onFailure { Log.w("galnevia", "续导意图落盘失败: ${it.message}") }
        }
    }

    /**
     * 由路段计划生成续导种子。

     * 途经点优先用 [SegmentPlan.resumeVia]；没有时，legs 为空就取除终点外的所有点，否则不带途经点。
     */
    fun seedOf(plan: SegmentPlan, car: Boolean): NaviResumeSeed {
        val end = plan.points.last()
        // For example, three points with no legs and no resumeVia give the first two points as the
        // via points.
        val via = plan.resumeVia ?: if (plan.legs.isEmpty()) plan.points.dropLast(1) else emptyList()
        return NaviResumeSeed(
            owner = ProfileStore.accountId.orEmpty(),
            endLat = end.lat,
            endLon = end.lon,
            endName = end.name,
            via = via.map { NaviResumeVia(it.lat, it.lon, it.name) },
            keyVia = NaviResumeRules.keyViaOf(plan, via),
            car = car,
            avoidCongestion = plan.avoidCongestion,
            routeKind = plan.routeKind,
            routeRef = plan.routeRef,
            sourceRouteId = plan.sourceRouteId,
            sourceRouteTitle = plan.sourceRouteTitle,
            rallyRideId = plan.rallyRideId,
            rallyToEnd = plan.rallyToEnd,
            quietExit = plan.quietExit,
            arrivalTag = plan.arrivalTag,
        )
    }
}
