package cn.galnevia.app.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * HTTP client config: Retrofit + OkHttp + kotlinx.serialization JSON.
 *  - base URL [BASE_URL]
 *  - lenient JSON (unknown keys ignored, invalid values coerced)
 *  - auth interceptor adding the Bearer token from [ProfileStore.sessionToken]
 *    and handling 409 / 401 / 403 session responses
 *  - per-request read timeout override via [TIMEOUT_HEADER]
 *
 * Singleton accessed via [Api.service], built lazily.
 */
object Api {

    /** Default read timeout in seconds of the shared OkHttp client. */
    private const val DEFAULT_READ_TIMEOUT_S = 20L

    /**
     * Per-request timeout override header name. The interceptor below reads
     * its value as seconds and applies it as the read timeout (and, capped
     * at 15 seconds, the connect timeout) for the current call only. The
     * header is stripped before the request leaves the device.
     */
    const val TIMEOUT_HEADER = "X-WT-Read-Timeout"

    /**
     * Per-request "quiet" marker. When present, a 401 does not log out or
     * flag the expired session, a 409 does not trigger the session claim
     * retry, and a 403 ban is marked without showing the modal.
     *
     * Stripped before reaching the server.
     */
    const val QUIET_401_HEADER = "X-WT-Quiet-401"

    // ── Security context headers ────────────────────────────────────────────
    const val DEVICE_HEADER = "X-WT-Device"       // sent on authorized calls only
    // Device model name, sent alongside DEVICE_HEADER on authorized calls only.
    const val MODEL_HEADER = "X-WT-Model"
    const val SIG_HEADER = "X-WT-Sig"             // [AppIntegrity.headerOrNull], authorized calls only
    const val CLIENT_HEADER = "X-WT-Client"       // [DeviceId.clientHeader], sent on every non-anonymous call
    const val SKIP_CLAIM_HEADER = "X-WT-Skip-Claim" // the call must not trigger the session claim retry on 409
    const val ANON_HEADER = "X-WT-Anonymous"      // no session bearer and no client header
    internal val json: Json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /**
     * Built on first access, so the interceptors and the JSON config below are fixed for the rest
     * of the process.
     */
    val service: GalneViaApi by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            // Harness screens answer some calls locally while armed; otherwise a pass-through.
            .addInterceptor(DebugNetStub.interceptor)
            // Added after authInterceptor, so it runs inside it and applies
            // the per-request timeouts to the actual network call.
            .addInterceptor(perRequestTimeout)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_READ_TIMEOUT_S, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(GalneViaApi::class.java)
    }

    private val authInterceptor = Interceptor { chain ->
        val req = chain.request()
        // Anonymous calls never carry the live session token.
        val anon = req.header(ANON_HEADER) != null
        // The live token is read once here; every later check compares against this copy to tell
        // whether the session changed while the call was in flight.
        val token = if (anon) null else ProfileStore.sessionToken
        val quiet = req.header(QUIET_401_HEADER) != null
        val skipClaim = req.header(SKIP_CLAIM_HEADER) != null

        val reqBuilder = req.newBuilder()
            .removeHeader(QUIET_401_HEADER)
            .removeHeader(ANON_HEADER)
            .removeHeader(SKIP_CLAIM_HEADER)
        val callerBearer = req.header("Authorization")
        // "Authorized" = a bearer is present, live or caller-supplied.
        val authorized = callerBearer != null || !token.isNullOrEmpty()
        // A caller-supplied Authorization header is kept as is; the live token is only added when
        // there is none.
        if (!token.isNullOrEmpty() && callerBearer == null) {
            reqBuilder.header("Authorization", "Bearer $token")
        }
        // Non-anonymous calls carry the client header even with no session token.
        if (!anon) reqBuilder.header(CLIENT_HEADER, DeviceId.clientHeader)
        // Security context — authorized calls only.
        if (authorized) {
            DeviceId.headerOrNull()?.let { reqBuilder.header(DEVICE_HEADER, it) }
            DeviceId.modelHeaderOrNull()?.let { reqBuilder.header(MODEL_HEADER, it) }
            AppIntegrity.headerOrNull()?.let { reqBuilder.header(SIG_HEADER, it) }
        }

        val request = reqBuilder.build()
        // A var because the 409 branch may swap in a rebuilt response.
        var resp = chain.proceed(request)
        // Only treat auth/ban responses as session events when this call
        // carried the token that is still the live one.
        val sameSession = !token.isNullOrEmpty() && ProfileStore.sessionToken == token

        // 409 session_not_active: claim the session online once and replay the
        // request if the live token is still the one this call used.
        if (resp.code == 409 && sameSession && !quiet && !skipClaim && !isClaimCall(request)) {
            // Captured before string(), which consumes the body; the rebuilt body below reuses
            // this content type.
            val errType = resp.body?.contentType()
            val errBody = runCatching { resp.body?.string() }.getOrNull() ?: ""
            // The token is checked again after the claim, because the claim can end with a
            // different live session, and replaying would then use a stale bearer.
            if (envelopeCode(errBody) == "session_not_active" &&
                SessionGate.awaitOnlineClaim() &&
                ProfileStore.sessionToken == token
            ) {
                // The replayed response is returned directly, so it skips the 401, 403 and success
                // handling below.
                return@Interceptor chain.proceed(request)
            }
            // Restore the consumed 409 body so callers parse the original error.
            resp = resp.newBuilder().body(errBody.toResponseBody(errType)).build()
        }

        if (resp.code == 401 && sameSession && !quiet) {
            // `session_revoked` carries a `reason`; anything else is a plain
            // expiry. peekBody so the downstream converter still parses.
            val preview = runCatching { resp.peekBody(2048).string() }.getOrDefault("")
            // Logout runs before flagging, so the flag is raised with the session already cleared.
            ProfileStore.logout(sessionExpired = true)
            if (envelopeCode(preview) == "session_revoked") {
                SessionExpiry.flagRevoked(
                    envelopeField(preview, "reason"),
                    envelopeError(preview),
                )
            } else {
                SessionExpiry.flag()
            }
        }
        // Not gated on quiet: a quiet call still marks the ban and only suppresses the modal.
        if (resp.code == 403 && sameSession) {
            val preview = runCatching { resp.peekBody(2048).string() }.getOrDefault("")
            if (envelopeCode(preview) == "account_banned") {
                SessionGate.markBanned(prompt = !quiet)
            }
        }
        // Any 2xx, anonymous or not, triggers a flush.
        if (resp.isSuccessful) {
            MotoGateStore.kickFlush()
        }
        resp
    }

    /**
     * Picks up [TIMEOUT_HEADER] on the request, applies it as the read
     * timeout and (capped at 15 seconds) the connect timeout for this call,
     * then strips the header before passing the request along.
     */
    private val perRequestTimeout = Interceptor { chain ->
        val req = chain.request()
        val sec = req.header(TIMEOUT_HEADER)?.toIntOrNull()
        if (sec == null) chain.proceed(req) else {
            // Example: a header of "60" gives a 60 s read and a 15 s connect timeout; "5" gives 5
            // s for both.
            chain.withReadTimeout(sec, TimeUnit.SECONDS)
                .withConnectTimeout(sec.coerceAtMost(15), TimeUnit.SECONDS)
                .proceed(req.newBuilder().removeHeader(TIMEOUT_HEADER).build())
        }
    }

    /** The system property galnevia.api.url, when set, points the app at another backend (the stand-in). */
    val BASE_URL: String get() = System.getProperty("galnevia.api.url") ?: "https://api.fieldlog.example/"

    /**
     * Force-clear the session ONLY when [tokenUsed] is still the live
     * token; flags the expired session when [prompt] is set.
     */
    fun expireSession(tokenUsed: String?, prompt: Boolean) {
        // A null or empty token never matches, so anonymous calls can't clear the session.
        if (!tokenUsed.isNullOrEmpty() && ProfileStore.sessionToken == tokenUsed) {
            ProfileStore.logout(sessionExpired = true)
            if (prompt) SessionExpiry.flag()
        }
    }

    /**
     * Resolve a possibly-relative server URL (e.g. `/v1/artifacts/{id}/drawing`)
     * against [BASE_URL]; absolute URLs resolve to themselves.
     * Null for blank or unparseable input.
     */
    fun absoluteUrl(raw: String?): String? = resolveUrl(BASE_URL, raw)

    /** Base-injectable core of [absoluteUrl]. */
    internal fun resolveUrl(base: String, raw: String?): String? {
        // Surrounding whitespace is trimmed before parsing, so "  " returns null.
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // HttpUrl.resolve accepts absolute URLs and relative paths, returning
        // null for anything it can't parse.
        val resolved = base.toHttpUrlOrNull()?.resolve(trimmed) ?: return null
        return resolved.toString()
    }

    /** True for the `/v1/me/session/claim` call, which must not trigger the
     *  409 claim retry itself. */
    private fun isClaimCall(req: Request): Boolean =
        req.url.encodedPath.endsWith("/v1/me/session/claim")

    /** `code` envelope field of an error body ("" if not JSON). */
    internal fun envelopeCode(body: String): String = envelopeField(body, "code")

    /** `error` field (human message) of an error body ("" if not JSON). */
    internal fun envelopeError(body: String): String = envelopeField(body, "error")

    /** Extract a string field from the error envelope. Empty string when
     *  the body isn't a JSON object or the field is absent. */
    internal fun envelopeField(body: String, key: String): String {
        // Blank bodies return "" without calling the parser.
        if (body.isBlank()) return ""
        return runCatching {
            val el = Json.parseToJsonElement(body)
            // A field holding an object or array makes jsonPrimitive throw, which is caught and
            // yields "".
            el.jsonObject[key]?.jsonPrimitive?.content.orEmpty()
        }.getOrDefault("")
    }
}
