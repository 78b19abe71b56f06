/*
 * Holds the cruise session state for the UI and sends batches of recorded location fixes to the
 * server while a track is recorded. Server status, the busy flag and the computed view are Compose
 * state, and the coroutines that change them run on the main dispatcher. consent and revoke share
 * the busy flag, so only one of them runs at a time; after the server answers, each refreshes the
 * status or builds one locally. runWhileRecording takes fixes from the buffer that onRawFix fills
 * and sends them as ticks at the pace CruiseTickPacer sets. Each ok response becomes lastOk, which
 * a second loop turns into view.
 */
package cn.galnevia.app.ui.tracks

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CruiseConsentBody
import cn.galnevia.app.data.CruiseFix
import cn.galnevia.app.data.CruiseFixBuffer
import cn.galnevia.app.data.CruiseMath
import cn.galnevia.app.data.CruiseStatusDto
import cn.galnevia.app.data.CruiseTickBody
import cn.galnevia.app.data.CruiseTickPacer
import cn.galnevia.app.data.CruiseTickPointDto
import cn.galnevia.app.data.CruiseTickResp
import cn.galnevia.app.data.RideCruise
import cn.galnevia.app.data.TrackMath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

// 巡航会话数据层。
internal object CruiseRepository {
    /**
     * With SupervisorJob, one failing launched request does not cancel the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Server time minus local wall-clock time, taken from the last tick response that had a
     * positive serverTimeMs. points() adds it to every timestamp it sends, and it stays 0 until
     * such a response arrives.
     */
    private var clockOffsetMs = 0L

    // 最近一次 state=ok 的 tick 响应，供 view 计算。
    @Volatile internal var lastOk: CruiseTickResp? = null
    /**
     * A monotonic clock, so the age that CruiseMath.view works out against the current
     * elapsedRealtime is not thrown off by wall-clock changes.
     */
    @Volatile internal var lastOkRx = 0L          // 收到 lastOk 那一刻的本机 elapsedRealtime

    internal val buffer = CruiseFixBuffer()

    var status by mutableStateOf<CruiseStatusDto?>(null); private set
    var busy by mutableStateOf(false); private set   // 请求互斥标志
    var view by mutableStateOf<RideCruise?>(null); private set  // 录制期间由 lastOk 定时重算

    // terminal/stopped 锁
    @Volatile internal var stopped = false

    enum class ConsentResult { OK, SEAT_FULL, OUTDATED, NOT_ELIGIBLE, FAILED }

    suspend fun refreshStatus(): CruiseStatusDto? {
        // Cancellation is rethrown so the coroutine still cancels. Any other failure becomes null.
        val s = try { Api.service.cruiseStatus() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { null }
        // A failed fetch also overwrites status with null, and that pauses ticking in
        // runWhileRecording until a later fetch succeeds.
        status = s
        if (s != null) stopped = false   // 拿到新状态 → 悬挂解除
        return s
    }

    // 记录一个原始定位点到缓冲
    fun onRawFix(lat: Double, lon: Double, tMs: Long, speedMS: Double, accM: Double) {
        // Each fix gets the local elapsedRealtime at which it was received, stored next to its own
        // timestamp.
        buffer.add(CruiseFix(lat, lon, tMs, speedMS, accM, SystemClock.elapsedRealtime()))
    }

    fun consent(onResult: (ConsentResult) -> Unit) {
        val c = status?.consent
        if (busy) return           // 已有请求在进行
        // 无可签署的同意文本：刷新状态后按过期处理
        if (c == null || c.sha256.isEmpty()) { scope.launch { refreshStatus(); onResult(ConsentResult.OUTDATED) }; return }
        busy = true
        scope.launch {
            val code = try { Api.service.cruiseConsent(CruiseConsentBody(c.version, c.sha256)).code() }
            catch (e: CancellationException) { busy = false; throw e }
            catch (e: Exception) { -1 }
            // A thrown network error gives -1, which maps to FAILED. For example, 409 gives
            // SEAT_FULL and 403 gives NOT_ELIGIBLE.
            val res = when (code) {
                in 200..299 -> ConsentResult.OK
                409 -> ConsentResult.SEAT_FULL
                400 -> ConsentResult.OUTDATED
                401, 403 -> ConsentResult.NOT_ELIGIBLE
                else -> ConsentResult.FAILED
            }
            // 按响应码刷新或合成状态
            val cur = status
            when (res) {
                ConsentResult.OK -> {
                    val s = refreshStatus()
                    // If the refresh fails, the previous status is kept and marked enabled. With
                    // no previous status, status stays null.
                    if (s == null) status = cur?.copy(enabled = true)
                }
                ConsentResult.SEAT_FULL -> {
                    val s = refreshStatus() ?: cur
                    status = when {
                        s == null -> null
                        // A server status that already says "full" and has a note is used as it
                        // is. Otherwise the status is marked disabled and full, with a default
                        // note if the note is blank.
                        s.seat == "full" && s.row.note.isNotBlank() -> s
                        else -> s.copy(enabled = false, seat = "full", row = s.row.copy(note = s.row.note.ifBlank { "本期名额已满" }))
                    }
                }
                ConsentResult.OUTDATED, ConsentResult.NOT_ELIGIBLE -> refreshStatus()
                ConsentResult.FAILED -> {}   // 不动状态
            }
            // busy is cleared before the callback runs, so the callback can start another request.
            busy = false
            onResult(res)
        }
    }

    // 乐观撤回：先在本地标记为未加入，请求失败（异常或非 2xx）则回滚。
    fun revoke(onResult: (Boolean) -> Unit) {
        // Without a status, or while busy, the call returns at once and onResult is never called.
        val pre = status ?: return
        if (busy) return
        busy = true
        status = pre.copy(enabled = false)
        scope.launch {
            val ok = try { Api.service.cruiseRevoke().isSuccessful }
            catch (e: CancellationException) { busy = false; throw e }
            catch (e: Exception) { false }
            if (!ok) {
                status = pre          // 失败回滚
                busy = false
                onResult(false)
            } else {
                // 成功后重新拉取状态；拉取失败则保留本地撤回结果
                val s = refreshStatus()
                // A failed refresh would have set status to null, so the withdrawn copy of the old
                // status is put back.
                if (s == null) status = pre.copy(enabled = false)
                busy = false
                onResult(true)
            }
        }
    }

    // 录制期间运行：定时重算 view，并按 pacer 节律上报 tick。
    suspend fun runWhileRecording() {
        coroutineScope {
            // 每 200ms 重算 view
            val vj = launch {
                while (isActive) {
                    view = CruiseMath.view(lastOk, lastOkRx, SystemClock.elapsedRealtime())
                    delay(200)
                }
            }
            try {
                if (status == null && !stopped) refreshStatus()   // 进入时若无状态则刷新一次
                val pacer = CruiseTickPacer()
                // Starts at 0 so the first eligible pass sends a tick at once.
                var nextTickAt = 0L
                while (isActive) {
                    val st = status
                    val now = SystemClock.elapsedRealtime()
                    // nextTickAt is left unchanged here. If it has already passed, a tick goes out
                    // on the first pass after the session becomes eligible again.
                    if (stopped || st == null || !st.show || !st.enabled) {
                        lastOk = null                                  // 未启用或已停止：热状态清零
                    } else if (now >= nextTickAt) {
                        pacer.setBase(st.pollSec)
                        val pts = points(st)
                        // With no points, nextTickAt is not moved forward, so the next 250 ms pass
                        // tries again.
                        if (pts.isNotEmpty()) {
                            tickOnce(pts, pacer)
                            if (pacer.stopped) { stopped = true; lastOk = null }
                            // 下次 tick 时刻从本次请求结束起算
                            nextTickAt = SystemClock.elapsedRealtime() + pacer.delayMs()
                        }
                    }
                    delay(250)   // 调度粒度，非请求节律
                }
            } finally {
                // 录制结束：清理 view、热状态与缓冲
                vj.cancel()
                view = null
                lastOk = null              // 清热状态，不清 stopped
                // Fixes still in the buffer are dropped, not sent.
                buffer.clear()
            }
        }
    }

    // 发送一次 tick：响应交给 pacer，state=ok 时更新 lastOk；HTTP/网络异常不清 lastOk。
    private suspend fun tickOnce(points: List<CruiseTickPointDto>, pacer: CruiseTickPacer) {
        try {
            val resp = Api.service.cruiseTick(CruiseTickBody(points))
            // The pacer learns the server's next interval before the state is checked.
            pacer.onResponse(resp.nextPollSec)
            // For example, a server time of 1000500 against a local time of 1000000 gives an
            // offset of 500 ms.
            if (resp.serverTimeMs > 0) clockOffsetMs = resp.serverTimeMs - System.currentTimeMillis()
            if (resp.state == "ok") {
                lastOk = resp; lastOkRx = SystemClock.elapsedRealtime()
            } else {
                // Any other state clears lastOk, so the next view is computed from null.
                lastOk = null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // HTTP and network errors only go to the pacer, and lastOk stays as it was.
            pacer.onHttp(e.code())
        } catch (e: Exception) {
            pacer.onTransport()
        }
    }

    private fun points(st: CruiseStatusDto): List<CruiseTickPointDto> {
        // With no first recorded point there is nothing to send, and the caller skips the tick.
        val start = TrackRecorder.firstPoint() ?: return emptyList()
        val w = buffer.take(System.currentTimeMillis())
            .filter { CruiseMath.outsideStart(start.lat, start.lon, it.fix.lat, it.fix.lon, st.startExclusionM) }
        if (w.isEmpty()) return emptyList()                  // 空包不发
        val lastRun = w.last()
        // Only the last point carries a heading. The flag passed to headingUpTarget holds only
        // while recording is on, the rider is not stationary and the fix is not stale.
        val h = if (lastRun.repeated) null else                        // 重复点不带航向
            CruiseMath.wireHeading(TrackMath.headingUpTarget(TrackRecorder.recentPoints(60), lastRun.fix.accM,
                TrackRecorder.isRecording && !TrackRecorder.stationary && !TrackRecorder.staleFix))
        // Points are sent as longitude then latitude, tagged bd09ll, with timestamps moved onto
        // the server clock by clockOffsetMs.
        return w.mapIndexed { i, f ->
            CruiseTickPointDto(f.fix.lon, f.fix.lat, "bd09ll", f.t + clockOffsetMs, f.speedMS,
                if (i == w.lastIndex) h else null, if (f.fix.accM > 0) f.fix.accM else null)  // 零/负精度 = 未知，发 null
        }
    }
}
