package cn.galnevia.app.ui.common

import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.SessionExpiry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/** Tolerant decoder for the server's `{ error, code, ...flags }` bodies. */
private val errJson = Json { ignoreUnknownKeys = true }

/** Extract a friendly message from any failure — uniform error text everywhere. */
fun apiErrMsg(e: Throwable, fallback: String): String = apiFailure(e, fallback).message

/** The server's reason text pulled from an HttpException body `{ "error": ... }`,
 *  or null when absent/not JSON. */
fun serverErrorText(e: Throwable): String? {
    val http = e as? HttpException ?: return null
    // A failure to read the body is treated the same as having no body.
    val raw = runCatching { http.response()?.errorBody()?.string() }.getOrNull() ?: return null
    return runCatching {
        val obj = errJson.parseToJsonElement(raw).jsonObject
        obj["error"]?.jsonPrimitive?.content
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

/** Why a content read failed, in the server's own words where it spoke; otherwise a
 *  generic retry hint (with the HTTP status when there is one). */
fun readFailureReason(e: Throwable?): String = when (e) {
    null -> "请稍后再试"
    is HttpException -> serverErrorText(e) ?: "请稍后再试(${e.code()})"
    is IOException -> "网络不给力,请检查网络后重试"
    // Anything else gets the generic text rather than the exception's details.
    else -> "请稍后再试"
}

/** Map an HTTP status + the server's machine `code` to an [ErrorKind]. */
fun classifyFailure(status: Int?, code: String): ErrorKind = when {
    status == null -> ErrorKind.NETWORK
    // Only a 403 carrying code "account_banned" counts as suspended; any other 403 falls through
    // to REFUSED.
    status == 403 && code == "account_banned" -> ErrorKind.SUSPENDED
    // A 401 is split by whether the user has ever logged in, so the prompt can say "expired"
    // rather than "please log in".
    status == 401 -> if (SessionExpiry.everLoggedIn) ErrorKind.LOGIN_EXPIRED
                     else ErrorKind.NEVER_LOGGED_IN
    status in 400..499 -> ErrorKind.REFUSED
    else -> ErrorKind.OTHER
}

/** A canned [ApiFailure] for a known kind, with the given message. */
fun failureOfKind(kind: ErrorKind, message: String): ApiFailure = when (kind) {
    ErrorKind.NETWORK        -> ApiFailure(null, message, mapOf(), code = "", kind = kind)
    ErrorKind.SUSPENDED      -> ApiFailure(403, message, mapOf(), code = "account_banned", kind = kind)
    // Both login kinds share 401, so the kind is passed explicitly because classifying 401 depends
    // on SessionExpiry.
    ErrorKind.NEVER_LOGGED_IN, ErrorKind.LOGIN_EXPIRED -> ApiFailure(401, message, mapOf(), code = "", kind = kind)
    // The canned statuses are picked so classifyFailure gives back the same kind: 404 gives
    // REFUSED, 500 gives OTHER.
    ErrorKind.REFUSED        -> ApiFailure(404, message, mapOf(), code = "", kind = kind)
    ErrorKind.OTHER          -> ApiFailure(500, message, mapOf(), code = "", kind = kind)
}

/** Full structured parse: HTTP status + message + boolean flags + Retry-After. */
fun apiFailure(e: Throwable, fallback: String): ApiFailure {
    // The publish gate's phone bind was dismissed: not an HTTP failure, tagged "phone_required".
    if (e is PhoneGate.BindDismissed)
        // Its kind is derived as classifyFailure(403, "phone_required"), which is REFUSED.
        return ApiFailure(403, "发布内容前请先绑定手机号", mapOf(), code = "phone_required")
    if (e is HttpException) {
        val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        var serverMsg: String? = null
        var code = ""
        var flags = emptyMap<String, Boolean>()
        if (!raw.isNullOrBlank()) {
            try {
                val obj = errJson.parseToJsonElement(raw).jsonObject
                serverMsg = obj["error"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                code = obj["code"]?.jsonPrimitive?.content ?: ""
                // Only boolean values become flags, so {"error":"x","banned":true,"n":1} yields
                // {banned=true}.
                flags = obj.mapNotNull { (k, v) ->
                    (v as? JsonPrimitive)?.booleanOrNull?.let { k to it }
                }.toMap()
            } catch (_: Throwable) { /* not JSON */ }
        }
        val status = e.code()
        //服务端文案优先于通用模板
        val base = serverMsg ?: when (status) {
            401 -> "请先登录"
            403 -> "没有权限进行此操作"
            404 -> "内容不存在或已被删除"
            429 -> "请求过于频繁,稍后再试"
            in 500..599 -> "服务器开小差了,稍后再试"
            else -> fallback
        }
        // Only whole seconds are parsed, clamped to 1..900: "0" gives 1, "3600" gives 900, and an
        // HTTP-date gives null.
        val retrySec = retryAfterSeconds(e.response()?.headers()?.get("Retry-After"))
        // 429 且带有 Retry-After 时,提示具体等待秒数
        val message = if (status == 429 && retrySec != null)
            "请求过于频繁,请 $retrySec 秒后再试" else base
        return ApiFailure(status, message, flags, retryAfterS = retrySec, code = code, raw = raw)
    }
    // The status is null, so the kind classifies as NETWORK.
    if (e is IOException) return ApiFailure(null, "网络不给力,请检查网络后重试", emptyMap())
    // The kind is forced to OTHER; with a null status it would otherwise classify as NETWORK.
    return ApiFailure(null, fallback, emptyMap(), kind = ErrorKind.OTHER)
}

/** Parses a Retry-After seconds value, clamped to 1..900. */
private fun retryAfterSeconds(raw: String?): Int? = raw?.trim()?.toIntOrNull()?.coerceIn(1, 900)

/**
 * This mirrors the HttpException path for an unsuccessful Response, but the raw body is not kept.
 */
fun apiFailure(resp: Response<*>, fallback: String): ApiFailure {
    val raw = runCatching { resp.errorBody()?.string() }.getOrNull()
    var serverMsg: String? = null
    var code = ""
    var flags = emptyMap<String, Boolean>()
    if (!raw.isNullOrBlank()) {
        try {
            val obj = errJson.parseToJsonElement(raw).jsonObject
            serverMsg = obj["error"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            code = obj["code"]?.jsonPrimitive?.content ?: ""
            flags = obj.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.booleanOrNull?.let { k to it }
            }.toMap()
        } catch (_: Throwable) { /* unparseable */ }
    }
    val status = resp.code()
    val base = serverMsg ?: when (status) {
        401 -> "请先登录"
        403 -> "没有权限进行此操作"
        404 -> "内容不存在或已被删除"
        429 -> "请求过于频繁,稍后再试"
        in 500..599 -> "服务器开小差了,稍后再试"
        else -> fallback
    }
    val retrySec = retryAfterSeconds(resp.headers().get("Retry-After"))
    val message = if (status == 429 && retrySec != null)
        "请求过于频繁,请 $retrySec 秒后再试" else base
    return ApiFailure(status, message, flags, retryAfterS = retrySec, code = code)
}
