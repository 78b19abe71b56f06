/*
 * Stand-in for the GalneVia backend, the host behind Api.BASE_URL (the real one can't be had).
 * An HTTP server on localhost (the JDK's com.sun.net.httpserver) that answers the v1/ calls the
 * app's sources make (data/GalneViaApi.kt through Api.service, data/ClubHttp, ui/offroad/OffroadHttp)
 * with the shapes data/ declares, keeping its data in memory. This file: start, routing, the
 * session check and the 401/403/409 envelopes that data/Api.kt parses.
 *
 * Start alone: `mvn -q compile exec:java -Dexec.mainClass=stubs.server.StubServer [-Dexec.args=PORT]`.
 * In a test or the launcher: `StubServer.startForApp()` (free port, sets the galnevia.api.url property).
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** An error answered as the envelope `{"code":…,"error":…}` (plus [extra] fields). */
class ApiError(val status: Int, val code: String, val error: String, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(error)

/** A reply other than a JSON 200 (another status, raw bytes, headers). */
class Reply(
    val status: Int = 200,
    val bytes: ByteArray = ByteArray(0),
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    constructor(status: Int, body: JsonElement) : this(status, body.toString().toByteArray())
}

/** Who may call: anyone, anyone (the session read when sent), or a signed-in user only. */
enum class Auth { NONE, OPTIONAL, USER }

/** One incoming call. */
class Req(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray,
    val session: Session?,
) {
    val user: User get() = session?.let { Db.users[it.userId] } ?: throw unauthorized()
    val userOrNull: User? get() = session?.let { Db.users[it.userId] }
    val text: String get() = String(bytes, Charsets.UTF_8)

    /** The JSON body; an unreadable one is a 400. */
    val json: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }
            .getOrElse { throw ApiError(400, "bad_request", "请求格式不正确") }
    }

    fun p(name: String): String = params.getValue(name)
    fun header(name: String): String? = headers[name.lowercase()]
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun qi(name: String): Int? = q(name)?.toIntOrNull()
    fun qd(name: String): Double? = q(name)?.toDoubleOrNull()

    /** The first of [keys] present in the body (callers and data/ sometimes name a field twice). */
    fun el(vararg keys: String): JsonElement? = keys.firstNotNullOfOrNull { k -> json[k]?.takeIf { it !is JsonNull } }
    fun s(vararg k: String): String? = (el(*k) as? JsonPrimitive)?.contentOrNull
    fun i(vararg k: String): Int? = (el(*k) as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
    fun l(vararg k: String): Long? = (el(*k) as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
    fun d(vararg k: String): Double? = (el(*k) as? JsonPrimitive)?.doubleOrNull
    fun b(vararg k: String): Boolean? = (el(*k) as? JsonPrimitive)?.booleanOrNull
    fun arr(vararg k: String): List<JsonElement> = (el(*k) as? JsonArray).orEmpty()
    fun obj(vararg k: String): JsonObject? = el(*k) as? JsonObject
    fun need(vararg k: String): String = s(*k)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "bad_request", "缺少 ${k[0]}")
}

typealias Handler = (Req) -> Any?

/** Path patterns such as `v1/routes/{id}/comments`; a literal segment wins over a `{param}`. */
class Router {
    private class Entry(val method: String, val segs: List<String>, val auth: Auth, val handler: Handler)
    private val entries = mutableListOf<Entry>()

    fun add(method: String, pattern: String, auth: Auth, handler: Handler) {
        entries += Entry(method, pattern.trim('/').split('/'), auth, handler)
    }
    fun get(p: String, auth: Auth = Auth.USER, h: Handler) = add("GET", p, auth, h)
    fun post(p: String, auth: Auth = Auth.USER, h: Handler) = add("POST", p, auth, h)
    fun put(p: String, auth: Auth = Auth.USER, h: Handler) = add("PUT", p, auth, h)
    fun patch(p: String, auth: Auth = Auth.USER, h: Handler) = add("PATCH", p, auth, h)
    fun delete(p: String, auth: Auth = Auth.USER, h: Handler) = add("DELETE", p, auth, h)

    /** The best match: (auth, handler, params), or null; a known path with another method gives 405. */
    fun match(method: String, path: String): Triple<Auth, Handler, Map<String, String>>? {
        val segs = path.trim('/').split('/')
        var best: Entry? = null; var bestParams: Map<String, String> = emptyMap(); var bestScore = -1
        var pathKnown = false
        for (e in entries) {
            if (e.segs.size != segs.size) continue
            val params = HashMap<String, String>(); var score = 0; var ok = true
            for ((a, b) in e.segs.zip(segs)) {
                if (a.startsWith("{")) params[a.trim('{', '}')] = b
                else if (a == b) score++ else { ok = false; break }
            }
            if (!ok) continue
            pathKnown = true
            if (e.method == method && score > bestScore) { best = e; bestParams = params; bestScore = score }
        }
        if (best == null && pathKnown) throw ApiError(405, "method_not_allowed", "不支持的请求方法")
        return best?.let { Triple(it.auth, it.handler, bestParams) }
    }
}

fun unauthorized() = ApiError(401, "unauthorized", "请先登录")
fun notFound(what: String = "内容") = ApiError(404, "not_found", "${what}不存在或已被删除")
fun forbidden(msg: String = "没有权限进行此操作", code: String = "forbidden") = ApiError(403, code, msg)

/** Kotlin values to JSON; nulls in maps are left out (the app's classes default them). */
fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Enum<*> -> JsonPrimitive(v.name)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map(::el))
    is Array<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

/** A JSON object from pairs, leaving out null values. */
fun j(vararg kv: Pair<String, Any?>): JsonObject = el(linkedMapOf(*kv)) as JsonObject

/** `{"ok":true}` */
val OK: JsonObject get() = j("ok" to true)

object StubServer {
    /** The system property that Api.BASE_URL reads. */
    const val URL_PROPERTY = "galnevia.api.url"

    private var server: HttpServer? = null
    val router = Router().apply {
        authCalls(); noticeCalls(); routeCalls(); rideCalls(); rallyCalls(); clubCalls()
        syncCalls(); socialCalls(); payCalls(); miscCalls(); computeCalls()
    }

    /** Base URL of the running server, e.g. `http://127.0.0.1:40123/`. */
    @Volatile var baseUrl: String? = null; private set

    /** Prints to the start's output (where the SMS codes show). */
    fun log(msg: String) = println("[stub-server] $msg")

    /** Starts on [port] (0: a free one) on the loopback address; returns the base URL. */
    @Synchronized fun start(port: Int = 0): String {
        baseUrl?.let { return it }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> serve(ex) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/".also { baseUrl = it; log("listening on $it") }
    }

    /** Starts if not running and points the app at it (the [URL_PROPERTY] property). */
    @Synchronized fun startForApp(): String =
        start().also { System.setProperty(URL_PROPERTY, it) }

    @Synchronized fun stop() {
        server?.stop(0); server = null; baseUrl = null
    }

    @JvmStatic fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        log("run the app with -D$URL_PROPERTY=$url")
        Thread.currentThread().join()
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            toReply(handle(ex))
        } catch (e: ApiError) {
            Reply(e.status, j("code" to e.code, "error" to e.error, *e.extra.toList().toTypedArray()))
        } catch (e: Throwable) {
            log("500 on ${ex.requestMethod} ${ex.requestURI}: $e")
            Reply(500, j("code" to "internal", "error" to "服务器开小差了,稍后再试"))
        }
        runCatching {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (reply.bytes.isNotEmpty() || reply.status != 304) ex.responseHeaders.set("Content-Type", reply.type)
            val noBody = reply.status == 304 || reply.status == 204
            ex.sendResponseHeaders(reply.status, if (noBody) -1 else reply.bytes.size.toLong().takeIf { it > 0 } ?: -1)
            if (!noBody && reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        }
        ex.close()
    }

    private fun toReply(v: Any?): Reply = when (v) {
        is Reply -> v
        is JsonElement -> Reply(200, v)
        null, is Unit -> Reply(200, j())
        else -> Reply(200, el(v))
    }

    private fun handle(ex: HttpExchange): Any? {
        val path = ex.requestURI.rawPath.trimStart('/')
        val method = ex.requestMethod.uppercase()
        val (auth, handler, params) = router.match(method, path) ?: throw notFound("接口")
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            dec(k) to dec(v)
        }
        val bytes = ex.requestBody.use { it.readBytes() }
        val decoded = params.mapValues { dec(it.value) }
        return synchronized(Db) {
            val session = if (auth == Auth.NONE) null else checkSession(headers["authorization"], auth, method, path)
            handler(Req(method, path, decoded, query, headers, bytes, session))
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    /**
     * The bearer's session: 401 (`session_revoked` with its reason, or a plain expiry) when it is not
     * live, 403 `account_banned` on a banned account's writes, 409 `session_not_active` when another
     * device holds the single online seat.
     */
    private fun checkSession(authorization: String?, auth: Auth, method: String, path: String): Session? {
        val token = authorization?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        val s = token?.let { Db.sessions[it] }
        if (s == null) {
            if (auth == Auth.USER) throw if (token == null) unauthorized() else ApiError(401, "session_expired", "登录已过期,请重新登录")
            return null
        }
        s.revoked?.let { reason ->
            throw ApiError(401, "session_revoked", revokedText(reason), mapOf("reason" to reason))
        }
        val user = Db.users[s.userId] ?: throw ApiError(401, "session_expired", "登录已过期,请重新登录")
        s.lastSeen = System.currentTimeMillis()
        val exempt = path.startsWith("v1/auth/") || path.startsWith("v1/me/session/") || path == "v1/me/appeal" ||
            path == "v1/feedback"
        if (user.banned && method != "GET" && !exempt) throw ApiError(403, "account_banned", "账号已被封禁")
        if (!s.active && !exempt) throw ApiError(409, "session_not_active", "账号已在另一台设备上使用")
        return s
    }

    private fun revokedText(reason: String) = when (reason) {
        "logout_all" -> "已在其他设备上退出全部登录"
        "device_limit" -> "登录设备已达上限,本机已下线"
        "account_deleted" -> "账号已注销"
        else -> "登录已失效,请重新登录"
    }
}

/** Field readers for JSON objects inside a body. */
fun JsonElement?.str(k: String): String? = ((this as? JsonObject)?.get(k) as? JsonPrimitive)?.contentOrNull
fun JsonElement?.dbl(k: String): Double? = ((this as? JsonObject)?.get(k) as? JsonPrimitive)?.doubleOrNull
fun JsonElement?.int(k: String): Int? = ((this as? JsonObject)?.get(k) as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
fun JsonElement?.lng(k: String): Long? = ((this as? JsonObject)?.get(k) as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
fun JsonElement?.bool(k: String): Boolean? = ((this as? JsonObject)?.get(k) as? JsonPrimitive)?.booleanOrNull
