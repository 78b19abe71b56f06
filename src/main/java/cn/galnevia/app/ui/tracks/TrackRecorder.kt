/*
 * Holds one ride's points and live readouts in a process-wide object, with Compose state fields
 * for the UI to read. Every usable fix goes through onFix, which refreshes speed, stationarity,
 * altitude and the stale timer. While recording, onFix also offers the fix to the sampler; each
 * point it accepts is appended in memory and written to the session journal on the main-thread
 * scope. start, restore and adopt reset the sampler before new fixes arrive. stop keeps the
 * points, so that saveAs or discard decides what happens to them. revision counts each change to
 * the point list, and the derived getters read it so Compose recomputes them.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideFrame
import cn.galnevia.app.data.RideLive
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackSampler
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.data.TrackTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * 骑行录制器:持有当前这一趟的点集与实时读数。
 *
 * [TrackRecordService] 把每个定位推给 [onFix];点经 [TrackSampler] 准入后追记进
 * [TrackStore] 的会话文件,进程被杀后由 [restore] 续上。停止后点集仍在([holdsRide]),
 * 直到 [saveAs] 存成轨迹或 [discard] 丢弃。
 */
object TrackRecorder {

    /** 录制步长(米)。 */
    private const val MIN_STEP_M = 5.0

    /** 距上次定位超过这么久(毫秒)即算信号丢失。 */
    private const val STALE_FIX_MS = 10_000L

    /**
     * SupervisorJob keeps one failing journal write from cancelling the scope for later launches,
     * and Main.immediate runs a launch at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val sampler = TrackSampler(MIN_STEP_M)
    /**
     * This list is not Compose state; revision stands in for it, so every change here must be
     * followed by revision++.
     */
    private val points = ArrayList<TrackPoint>()
    /**
     * Recent speed samples, cut back by RideLive.trimmed on each fix; they feed the stationary
     * check.
     */
    private val frames = ArrayList<RideFrame>()
    /**
     * elapsedRealtime of the last usable fix; 0 means no fix yet, and checkStale never reports
     * stale in that case.
     */
    private var lastFixElapsed = 0L

    /** 正在录制(前台 service 在跑)。 */
    var isRecording: Boolean by mutableStateOf(false); private set

    /** 本趟行程的 id;未开始为空串。 */
    var tripId: String by mutableStateOf(""); private set

    /** 开始时刻(毫秒);未开始为 0。 */
    var startMs: Long by mutableStateOf(0L); private set

    /** 开始失败的提示;null = 无失败。 */
    var failure: String? by mutableStateOf(null); private set

    /** 点集每变一次 +1,供地图重画。 */
    var revision: Int by mutableIntStateOf(0); private set

    /** 停着不动(按 [RideLive.isStationary] 的滞回判定)。 */
    var stationary: Boolean by mutableStateOf(true); private set

    /** 定位断了太久,读数不再实时。 */
    var staleFix: Boolean by mutableStateOf(false); private set

    /** 最近一次定位;未定位为 null。 */
    internal var liveFix: LiveFix? by mutableStateOf(null); private set

    var liveSpeedKmh: Int by mutableIntStateOf(0); private set
    var maxSpeedKmh: Int by mutableIntStateOf(0); private set
    /**
     * Stays NaN until a fix has altitude or adopted points supply one; onFix then falls back to
     * 0.0 for new points.
     */
    var altitudeM: Double by mutableStateOf(Double.NaN); private set

    /** 持有一趟骑行:在录,或录完还没存/丢。 */
    val holdsRide: Boolean get() = isRecording || (revision >= 0 && points.isNotEmpty())

    /** 本趟因定位跳变而重新起算里程的次数。 */
    val reanchorCount: Int get() = revision.let { sampler.reanchorCount }

    /**
     * Reading revision registers a Compose read, so the distance is recomputed whenever the point
     * list changes.
     */
    val distanceM: Int get() = revision.let { TrackMath.distanceM(points) }
    val ascentM: Int get() = revision.let { TrackMath.ascentM(points) }

    /** 已录时长(秒)。 */
    fun durationS(nowMs: Long = System.currentTimeMillis()): Int =
        if (startMs == 0L) 0 else ((nowMs - startMs) / 1000).toInt().coerceAtLeast(0)

    /** 开始新的一趟:清空点集、开会话文件、拉起前台 service。 */
    fun start(ctx: Context) {
        if (isRecording) return
        clear()
        startMs = System.currentTimeMillis()
        tripId = UUID.randomUUID().toString()
        failure = null
        sampler.reset(startMs)
        isRecording = true
        // Captured into locals so the journal header gets this trip's start time and id.
        val (s, id) = startMs to tripId
        scope.launch { TrackStore.journalOpen(s, id) }
        TrackRecordService.start(ctx.applicationContext)
    }

    /** 续上一趟(进程重建或用户确认恢复):点集取会话文件里的,接着录。 */
    fun restore(ctx: Context, startMs: Long, points: List<TrackPoint>, tripId: String?) {
        if (isRecording) return
        // adopt returns early when recording, so isRecording must only be set after it has run.
        adopt(startMs, points, tripId)
        isRecording = true
        // Removes the stopped mark so the session counts as running again.
        scope.launch { TrackStore.clearSessionStopped() }
        TrackRecordService.start(ctx.applicationContext)
    }

    /** 接过上一趟留下的点集但不录制(用户选「保存为轨迹」时),之后存或丢。 */
    fun adopt(startMs: Long, points: List<TrackPoint>, tripId: String?) {
        if (isRecording) return
        clear()
        this.points.addAll(points)
        this.startMs = startMs
        this.tripId = tripId ?: UUID.randomUUID().toString()
        failure = null
        // Recomputed from the restored points, because clear() just set it to 0.
        maxSpeedKmh = TrackMath.maxSpeedKmh(points)
        altitudeM = points.lastOrNull()?.alt ?: Double.NaN
        // New fixes are judged against the last restored point, and may not predate now.
        sampler.reset(System.currentTimeMillis(), points.lastOrNull())
        revision++
    }

    /** 一次定位。未在录时只更新实时读数。 */
    fun onFix(
        lat: Double,
        lon: Double,
        altitude: Double,
        hasAlt: Boolean,
        speed: Float,
        hasSpeed: Boolean,
        accuracy: Float,
        fixTime: Long,
        locType: Int,
        usable: Boolean,
    ) {
        // Unusable fixes are dropped entirely and do not even reset the stale timer.
        if (!usable) return
        val now = System.currentTimeMillis()
        // A monotonic clock, so changes to the wall clock cannot fake or hide a signal loss.
        lastFixElapsed = SystemClock.elapsedRealtime()
        staleFix = false
        liveFix = LiveFix(lat, lon, accuracy, now)
        // BDLocation reports speed in km/h; the track and the live readouts work in m/s.
        val speedMS = if (hasSpeed) speed / 3.6 else 0.0
        frames += RideFrame(now, speedMS)
        val kept = RideLive.trimmed(frames, now)
        // The frame list is replaced in place with the trimmed copy.
        frames.clear(); frames.addAll(kept)
        stationary = RideLive.isStationary(frames, now)
        liveSpeedKmh = RideLive.displaySpeedKmh(0.0, speedMS)
        if (hasAlt) altitudeM = altitude
        // When not recording, the live readouts are updated but no point is kept.
        if (!isRecording) return
        // The road-info-ahead buffer takes every raw fix while recording.
        CruiseRepository.onRawFix(lat, lon, now, speedMS, accuracy.toDouble())
        // A fix time of 0 or less falls back to the wall clock.
        val t = if (fixTime > 0) fixTime else now
        // Altitude comes from this fix, else the last known altitude, else 0.0.
        val p = TrackPoint(lat, lon, if (hasAlt) altitude else altitudeM.takeIf { !it.isNaN() } ?: 0.0, t, speedMS)
        val outcome = sampler.offer(p, accuracy.toDouble(), now)
        if (outcome is TrackSampler.Outcome.Take) {
            // One Take can carry several points; each point's speed is measured against the point
            // before it, before that point is appended.
            for (q in outcome.points) {
                maxSpeedKmh = maxOf(maxSpeedKmh, TrackMath.pointSpeedKmh(points.lastOrNull(), q))
                points += q
                scope.launch { TrackStore.journalAppend(q) }
            }
            // One bump per accepted offer, however many points it added.
            revision++
        }
    }

    /** 定位久无回调时由界面轮询,判信号丢失。 */
    fun checkStale(nowElapsed: Long = SystemClock.elapsedRealtime()) {
        // Example: a last fix at 100 000 and now at 110 001 gives 10 001 ms, which is more than 10
        // 000, so the fix is stale.
        staleFix = isRecording && lastFixElapsed > 0 && nowElapsed - lastFixElapsed > STALE_FIX_MS
    }

    /** 开始失败:记下提示并停掉录制。 */
    fun fail(message: String) {
        failure = message
        // Only the flag is cleared; the points and the journal stay as they are.
        isRecording = false
    }

    /** 用户点"结束":停 service,点集保留待存/丢。 */
    fun stop(ctx: Context) {
        if (!isRecording) return
        isRecording = false
        TrackRecordService.stop(ctx.applicationContext)
        val at = System.currentTimeMillis()
        // The stop time is taken before the launch, so the mark records when the user stopped.
        scope.launch { TrackStore.markSessionStopped(at) }
    }

    /** 丢弃这一趟:点集与会话文件一起清掉。 */
    fun discard() {
        // clear() bumps revision and empties points, so holdsRide turns false.
        clear()
        scope.launch { TrackStore.clearSession() }
    }

    /** 存成一条轨迹,然后清掉会话。 */
    suspend fun saveAs(title: String): RecordedTrack {
        // Works on a copy, so the summary and the stored points match even if the list changes.
        val pts = snapshot()
        val durationS = TrackMath.durationS(pts)
        val summary = TrackMath.summary(pts, durationS)
        val track = RecordedTrack(
            // The trip id names the saved track, so the ride's photos stay with it.
            id = tripId.ifEmpty { UUID.randomUUID().toString() },
            title = TrackTitle.default(title, if (startMs > 0) startMs else System.currentTimeMillis()),
            createdAt = if (startMs > 0) startMs else System.currentTimeMillis(),
            distanceM = summary.distanceM,
            durationS = durationS,
            maxSpeedKmh = TrackMath.maxSpeedKmh(pts),
            avgSpeedKmh = summary.avgSpeedKmh,
            ascentM = summary.ascentM,
            shape = TrackMath.shapeOf(pts),
            pauseCount = summary.pauseCount,
        )
        // If add throws, the lines after it are skipped, so the points and the session survive for
        // another try.
        TrackStore.add(track, pts)
        clear()
        // The session is cleared only after the track has been stored.
        TrackStore.clearSession()
        return track
    }

    /**
     * A copy, so callers never see the live list.
     */
    fun snapshot(): List<TrackPoint> = points.toList()

    fun firstPoint(): TrackPoint? = points.firstOrNull()

    /** 最近 [n] 个点。 */
    fun recentPoints(n: Int): List<TrackPoint> = points.takeLast(n)

    /**
     * Leaves altitudeM, liveFix, failure and the sampler untouched; start and adopt reset the
     * sampler themselves.
     */
    private fun clear() {
        points.clear()
        frames.clear()
        startMs = 0L
        tripId = ""
        maxSpeedKmh = 0
        liveSpeedKmh = 0
        stationary = true
        staleFix = false
        revision++
    }
}
