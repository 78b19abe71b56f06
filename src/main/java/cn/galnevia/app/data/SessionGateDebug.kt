/*
 * Debug-side state for session gating. disarm resets the armed flag, the claimed flag and the
 * probeHits counter, and mode picks between the CONFLICT and RALLY cases. The interceptor reads
 * the request path and forwards every request unchanged. forceOf buffers a request body and
 * reports whether its UTF-8 text contains a force true field, returning false on any read error.
 * canned builds an HTTP/1.1 JSON response with the given status code.
 */
package cn.galnevia.app.data

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/** 会话门控的调试钩子。 */
object SessionGateDebug {
    fun arm(m: Mode) {}
    fun disarm() { armed = false; claimed = false; probeHits = 0 }
    @Volatile private var armed = false
    @Volatile var claimed = false; private set
    @Volatile private var mode: Mode = Mode.CONFLICT
    @Volatile var probeHits = 0; private set

    enum class Mode { CONFLICT, RALLY }

    val interceptor = Interceptor { chain ->
        val req = chain.request()
        req.url.encodedPath
        chain.proceed(req)
    }

    private fun forceOf(req: Request): Boolean = runCatching {
        val buf = okio.Buffer(); req.body?.writeTo(buf); buf.readUtf8().contains("\"force\":true")
    }.getOrDefault(false)

    private fun canned(req: Request, code: Int, json: String): Response =
        Response.Builder().request(req).protocol(Protocol.HTTP_1_1).code(code)
            .message(if (code == 200) "OK" else "Conflict")
            .body(json.toResponseBody("application/json".toMediaType())).build()
}
