package cn.galnevia.app.data

import android.os.SystemClock
import cn.galnevia.app.diag.DiagRequestID
import java.io.IOException
import java.util.UUID
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

/** The async plan-job client. The submit/poll flow lives in [PlanJobRunner]; this file only supplies the
 *  live seams — timed HTTP calls, real sleep on the elapsed-realtime clock, and a best-effort cancel. */
object PlanJobs {

    /**
     * SupervisorJob keeps one failed cancel launch from cancelling this scope, so later cancels
     * can still start.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Plans a route as a submitted, polled job via [PlanJobRunner], with the sync `planRoute` call
     *  handed over as the fallback. */
    suspend fun plan(req: AIPlanRequest, refresh: Int?): AIPlanResponse {
        val service = Api.service
        val io = PlanJobIo(
            submit = { k -> call(15) { service.submitPlanJob(req, refresh, k) } },
            poll = { id -> call(10) { service.pollPlanJob(id) } },
            cancel = { id ->
                // Best-effort and fire-and-forget: errors are swallowed and the call is bounded to 10s.
                backgroundScope.launch {
                    runCatching { withTimeoutOrNull(10_000) { service.cancelPlanJob(id) } }
                }
            },
            sleep = { s -> delay((s * 1000).toLong()) },
            now = { SystemClock.elapsedRealtime() / 1000.0 },
        )
        return PlanJobRunner.run(
            key = UUID.randomUUID().toString(),
            io = io,
            report = true,
            decode = { Api.json.decodeFromJsonElement(AIPlanResponse.serializer(), it) },
            sync = { service.planRoute(req, refresh) },
            reject = { r -> HttpException(errorResponse(r)) },
        )
    }

    /** One timed HTTP call → PlanJobReply; a timeout throws an IOException. Captures the status, body,
     *  Retry-After, raw response, request id and whether a session token existed at send time. */
    private suspend fun call(
        timeoutSec: Long,
        block: suspend () -> Response<ResponseBody>,
    ): PlanJobReply {
        // This is read before the request goes out, so it shows the session as it was at send time
        // even if the token changes during the call.
        val hasSession = !ProfileStore.sessionToken.isNullOrEmpty()
        // A timeout of 15 seconds becomes 15_000 ms; a null from the timeout is turned into an
        // IOException.
        val resp = withTimeoutOrNull(timeoutSec * 1000) { block() }
            ?: throw IOException("plan job request timed out")
        // The body stream can be read only once; if reading it throws, the reply carries a null
        // body instead of failing.
        val body = runCatching {
            if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()
        }.getOrNull()
        // Retry-After is kept only when it is whole seconds; an HTTP-date value becomes null.
        return PlanJobReply(
            status = resp.code(), body = body,
            retryAfter = resp.headers()["Retry-After"]?.trim()?.toIntOrNull(),
            raw = resp.raw(), rid = DiagRequestID.of(resp), authed = hasSession,
        )
    }

    /** A terminal PlanJobReply → a synthetic retrofit error response for an HttpException.
     *  Response.error requires a non-2xx raw, so a status of at least 400 is used when the raw
     *  response is missing or successful. */
    private fun errorResponse(r: PlanJobReply): Response<*> {
        val b = (r.body ?: "").toResponseBody(jsonType)
        val raw = r.raw
        // Response.error throws on a successful raw response, so the raw response is reused only
        // when it is non-2xx.
        return if (raw != null && !raw.isSuccessful) Response.error<Any>(b, raw)
        else Response.error<Any>(r.status.coerceAtLeast(400), b)
    }

    private val jsonType = "application/json".toMediaType()
}
