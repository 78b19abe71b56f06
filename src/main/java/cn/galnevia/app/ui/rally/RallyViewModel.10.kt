package cn.galnevia.app.ui.rally

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.apiErrMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class RallyViewModel(
    private val rideId: String,
    /**
     * Canned snapshot for previews. When non-null, route geometry is never fetched and the
     * sharing foreground service is not started.
     */
    val canned: RallySnapshot? = null,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main keeps Compose state
     * writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var ridingAlertJob: kotlinx.coroutines.Job? = null

    var ridingAlertIsError by mutableStateOf(true)
        private set

    fun help(): Job = scope.launch {
        try {
            // The request is allowed to finish even if the calling scope is cancelled.
            val reply = withContext(NonCancellable) { requestHelp(this@RallyViewModel) }
            if (ack(reply) == null) return@launch

            Haptics.success()
            showRidingAlert("已告诉队友 · 野径不会替你报警,危险请打 120 / 122 / 110", false)
            showToast("已告诉队友。记住:野径不会替你报警,危险请打 120 / 122 / 110。", ToastKind.SUCCESS)
        } catch (e: Exception) {
            showToast(apiErrMsg(e, "没发出去,请稍后重试"), ToastKind.FAILURE)
            // 412: location sharing has not been enabled yet.
            showRidingAlert(
                if ((e as? HttpException)?.code() == 412)
                    apiErrMsg(e, "需要先开启位置共享,队友才能知道你在哪。")
                else
                    "没发出去 —— 队友还不知道。稳住车、靠边停,再试一次。"
            )
        }
    }

    private fun showRidingAlert(message: String?, error: Boolean = true) {
        ridingAlert = message; ridingAlertIsError = error
        ridingAlertJob?.cancel(); ridingAlertJob = null; if (message == null) return
        // Cancelling the previous timer first gives each new message the full 12 s and keeps an
        // old timer from clearing it.
        ridingAlertJob = scope.launch { delay(12000); ridingAlert = null; ridingAlertJob = null }
    }

    // Degraded only after 3 consecutive snapshot/ping failures, shared via RallyLive.
    val degraded: Boolean
        get() = maxOf(consecutiveFailures, RallyLive.pingFailures) >= 3

    var routePolyline by mutableStateOf<String?>(null) // 真实路线几何
        private set
    var routeDurationS by mutableStateOf<Int?>(null)   // 路线总时长(秒)
        private set
    var routeEndPoint by mutableStateOf<Pair<Double, Double>?>(null) // 路线终点 (lat, lon)
        private set
    private var routeGeometryFor: String? = null
    private var routeGeometryLoading = false

    // Geometry attempts for the current route; 4 or more stops further requests until a manual retry.
    private var routeGeometryTries = 0

    /** True only when geometry is unavailable for the current route and no request is in flight. */
    val routeGeometryFailed: Boolean
        get() = routePolyline == null && routeGeometryTries >= 4 && !routeGeometryLoading

    private suspend fun loadRouteGeometryIfNeeded() {
        if (canned != null) return
        val routeId = snapshot?.routeId
        if (routeId == null) {
            routeGeometryFor = null
            routePolyline = null
            routeDurationS = null
            routeEndPoint = null
            routeGeometryTries = 0
            return
        }
        // A new route discards the old geometry and restarts the try count.
        if (routeId != routeGeometryFor) {
            routeGeometryFor = routeId
            routePolyline = null
            routeDurationS = null
            routeEndPoint = null
            routeGeometryTries = 0
        }
        // Without progress no request is made and no try is used.
        if (snapshot?.progressAvailable != true) return
        if (routePolyline != null || routeGeometryLoading) return
        if (routeGeometryTries >= 4) return
        routeGeometryLoading = true
        routeGeometryTries++
        try {
            val detail = Api.service.routeDetail(routeId)
            // The ride may have switched routes while the request was running.
            if (snapshot?.routeId != routeId) return
            val polyline = detail.segments
                .map { it.polyline }
                .filter { it.isNotEmpty() }
                .joinToString(";")
            if (polyline.isEmpty()) {
                // An empty joined polyline counts as final: forcing tries to 4 stops automatic
                // requests until retryRouteGeometry resets the count.
                routeGeometryTries = 4
                return
            }
            routePolyline = polyline
            // Zero or negative durations are stored as null.
            routeDurationS = detail.durationS.takeIf { it > 0 }
            // The end point is the waypoint with the highest seq; null when there are no
            // waypoints.
            routeEndPoint = detail.waypoints?.maxByOrNull { it.seq }?.let { it.lat to it.lon }
        } catch (e: Exception) {
            // Client errors other than timeout / rate limit will not recover by retrying.
            val code = (e as? HttpException)?.code()
            // For example, 404 ends retries, while 408, 429, 5xx and network errors leave the
            // count below 4 for later attempts.
            if (code != null && code in 400..499 && code != 429 && code != 408) {
                routeGeometryTries = 4
            }
        } finally {
            routeGeometryLoading = false
        }
    }

    fun retryRouteGeometry() {
        scope.launch { retryRouteGeometryNow() }
    }

    private suspend fun retryRouteGeometryNow() {
        // Skipped while a request runs, so the count is not reset under an in-flight attempt.
        if (routeGeometryLoading) return
        routeGeometryTries = 0
        loadRouteGeometryIfNeeded()
    }

    fun didStartSharing(ctx: Context) {
        consentInvalid = false
        needLoginBanner = false
        if (canned == null) {
            RallyForegroundService.start(ctx, rideId)
        }
        scope.launch {
            // Polling starts only after the first reload has finished.
            reload().join()
            ensurePolling()
        }
    }
}
