package cn.galnevia.app.ui.tracks

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviDebug
import kotlin.coroutines.cancellation.CancellationException

/**
 * 导航骑的轨迹记录:导航页起来时 [start],按 [NavTrackMode] 决定记不记、落不落库;
 * 收尾时 [finish] 聚合成 [NavRideCapture],按设置存成轨迹,结果交给 [NavRideSession] 给小结用。
 *
 * 点取自导航引擎的车位回报(NaviCompanion.carFix),每秒看一次。
 */
object NavTrackLogger {

    /** [finish] 的结果:本程采样(可空)与首骑凭据用的点。 */
    class End(val capture: NavRideCapture?, val evidence: List<TrackPoint>)

    private const val TICK_MS = 1000L

    private val main = Handler(Looper.getMainLooper())
    private val gate = NavStartGate()
    private val points = ArrayList<TrackPoint>()
    private var mode = NavTrackMode.OFF
    private var startMs = 0L
    private var lastFixAt = 0L

    /** 本趟照片的行程 id;没有为空串。 */
    @Volatile var tripId: String = ""
        private set

    /** [tripId] 归本次导航所有(自由骑行录制中时归录制会话)。 */
    @Volatile var ownsTrip: Boolean = false
        private set

    private val tick = object : Runnable {
        override fun run() {
            if (!gate.begun) return
            NaviCompanion.carFix?.takeIf { it.atMs != lastFixAt }?.let { f ->
                lastFixAt = f.atMs
                points += TrackPoint(f.lat, f.lon, 0.0, System.currentTimeMillis(), NaviCompanion.speedKmh / 3.6)
            }
            main.postDelayed(this, TICK_MS)
        }
    }

    /** 导航页起来:定下记录方式,开始取点。重复调用只认第一次。 */
    fun start(ctx: Context, simulated: Boolean) {
        if (!gate.tryBegin()) return
        mode = NavTrackMode.decide(TrackStore.autoRecord, TrackRecorder.isRecording, simulated, NaviDebug.simulateRecord)
        startMs = System.currentTimeMillis()
        points.clear()
        lastFixAt = 0L
        if (mode == NavTrackMode.FROM_FREE_RIDE) {
            tripId = TrackRecorder.tripId
            ownsTrip = false
        } else {
            tripId = "nav-$startMs"
            ownsTrip = true
        }
        TripPhotoStore.hold(tripId)
        NaviDebug.note("导航轨迹:${mode.name}")
        if (mode != NavTrackMode.OFF && mode != NavTrackMode.FROM_FREE_RIDE) main.post(tick)
    }

    /**
     * 导航收尾:聚合本程的点,[NavTrackMode.PERSIST] 且有骑行数据时存成轨迹「[title]」;
     * [evidenceWanted] 时带出点给首骑凭据。结果记进 [NavRideSession]。
     */
    suspend fun finish(title: String, evidenceWanted: Boolean): End {
        if (!gate.begun) return End(null, emptyList())
        main.removeCallbacks(tick)
        val pts = if (mode == NavTrackMode.FROM_FREE_RIDE) NavTrackMode.sliceSince(TrackRecorder.snapshot(), startMs) else points.toList()
        val outcome = mode.outcome(pts, evidenceWanted)
        val capture = if (mode == NavTrackMode.OFF) null
            else NavRideCapture.build(pts, startMs, ElevSource.GPS, RemoteConfig.rideHardAccelG)
        var saved: RecordedTrack? = null
        if (outcome.persist && capture != null && capture.hasRideData) {
            val t = capture.toRecordedTrack(tripId, title)
            runCatching { TrackStore.add(t, pts, source = "navi") }.onSuccess { saved = t }.onFailure { e ->
                if (e is CancellationException) { gate.end(); throw e }
                NaviDebug.note("导航轨迹保存失败:${e.message}")
            }
        }
        NavRideSession.begin(capture, saved, if (saved != null) pts else emptyList())
        gate.end()
        return End(capture, outcome.evidence)
    }

    /** 小结关掉:放开本趟照片的行程 id。 */
    fun releaseTrip() {
        if (tripId.isNotEmpty()) TripPhotoStore.release(tripId)
        tripId = ""
        ownsTrip = false
    }
}
