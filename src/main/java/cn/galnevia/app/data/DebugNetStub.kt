/*
 * Fabricates fixed JSON answers on the Api OkHttp client while armed, so fixtures can drive
 * screens without a server. arm records the chosen modes and resets the one-shot comment flag. The
 * interceptor then asks holdServer first and throws an IOException when OFFLINE is armed.
 * Otherwise answer matches the method and path against the active modes, and anything unmatched
 * goes out to the real network. disarm clears the modes and the hold server together.
 */
package cn.galnevia.app.data

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 调试用网络桩(只给 harness / 夹具页用):[arm] 后,[Api] 的请求先过 [holdServer],
 * 再按 [Mode] 给出固定答复;未命中的请求照常发出。[disarm] 卸掉。
 */
object DebugNetStub {

    /** 各夹具要的一类答复。 */
    enum class Mode {
        /** 一律连不上。 */
        OFFLINE,
        /** 绑手机:发码、绑定都成功。 */
        PHONE_BIND,
        /** 第一次发评论被要求先绑手机,之后放行。 */
        COMMENT_PHONE_REQUIRED_ONCE,
        /** 发评论成功。 */
        COMMENT_OK,
        /** 改昵称被拒。 */
        RENAME_REJECT,
        /** 改昵称成功。 */
        RENAME_OK,
        /** 登出全部设备成功。 */
        LOGOUT_ALL_OK,
        /** 注销账号成功。 */
        DELETE_OK,
    }

    @Volatile private var armed = false
    @Volatile private var modes: Set<Mode> = emptySet()
    /**
     * Set once the first comment POST under COMMENT_PHONE_REQUIRED_ONCE has been answered with
     * 403; arm resets it and disarm leaves it as is.
     */
    @Volatile private var phoneRequiredServed = false

    /** 夹具自己的小服务端:返回非 null 即作答复。 */
    @Volatile var holdServer: ((Request) -> Response?)? = null

    fun arm(vararg m: Mode) {
        modes = m.toSet()
        phoneRequiredServed = false
        armed = true
    }

    fun disarm() {
        armed = false
        modes = emptySet()
        holdServer = null
    }

    /**
     * The JVM name keeps this explicit setter from clashing with the setter already generated for
     * the holdServer var.
     */
    @JvmName("installHoldServer")
    fun setHoldServer(server: (Request) -> Response?) { holdServer = server }

    /** 挂在 [Api] 的 OkHttp 上;未 arm 时原样放行。 */
    val interceptor = Interceptor { chain ->
        val req = chain.request()
        if (!armed) return@Interceptor chain.proceed(req)
        // The hold server takes priority over every mode, OFFLINE included.
        holdServer?.invoke(req)?.let { return@Interceptor it }
        if (Mode.OFFLINE in modes) throw IOException("DebugNetStub: offline")
        answer(req) ?: chain.proceed(req)
    }

    private fun answer(req: Request): Response? {
        val path = req.url.encodedPath
        val m = req.method
        // Double quotes are stripped from the nickname so the hand-built JSON stays parseable.
        val user = """{"id":"fixture","nickname":"${ProfileStore.nickname.replace("\"", "")}","hasPhone":true,"phoneMasked":"138****0000"}"""
        return when {
            Mode.PHONE_BIND in modes && m == "POST" && path.endsWith("/v1/me/phone/code") -> reply(req, 200, """{"ok":true}""")
            Mode.PHONE_BIND in modes && m == "POST" && path.endsWith("/v1/me/phone/bind") -> reply(req, 200, """{"user":$user}""")
            // Checked before COMMENT_OK, so with both modes armed the first comment POST gets the
            // 403 and later ones succeed.
            path.contains("/comments") && m == "POST" && Mode.COMMENT_PHONE_REQUIRED_ONCE in modes && !phoneRequiredServed -> {
                phoneRequiredServed = true
                reply(req, 403, """{"code":"${PhoneGate.REQUIRED_CODE}","error":"请先绑定手机号"}""")
            }
            path.contains("/comments") && m == "POST" && Mode.COMMENT_OK in modes ->
                reply(req, 200, """{"id":1,"userNick":"${ProfileStore.nickname.replace("\"", "")}","text":"","createdAt":"2026-01-01T00:00:00Z"}""")
            path.endsWith("/v1/me/profile") && m == "PATCH" && Mode.RENAME_REJECT in modes ->
                reply(req, 400, """{"code":"nickname_rejected","error":"这个昵称不能用,换一个试试"}""")
            path.endsWith("/v1/me/profile") && m == "PATCH" && Mode.RENAME_OK in modes -> {
                // Echoes the nickname the request actually sent; a missing body or one that does
                // not decode as RenameBody falls back to the stored nickname.
                val nick = runCatching {
                    val buf = okio.Buffer().also { req.body?.writeTo(it) }
                    Api.json.decodeFromString(RenameBody.serializer(), buf.readUtf8()).nickname
                }.getOrDefault(ProfileStore.nickname)
                reply(req, 200, """{"user":{"id":"fixture","nickname":"${nick.replace("\"", "")}"}}""")
            }
            // Unlike the other routes, logout-all matches on any method.
            path.endsWith("/v1/auth/logout-all") && Mode.LOGOUT_ALL_OK in modes -> reply(req, 200, """{"ok":true,"revoked":1}""")
            path.endsWith("/v1/auth/account") && m == "DELETE" && Mode.DELETE_OK in modes -> reply(req, 200, """{"ok":true}""")
            else -> null
        }
    }

    /**
     * Any 2xx code gets the message OK and every other code gets Error.
     */
    private fun reply(req: Request, code: Int, body: String): Response = Response.Builder()
        .request(req).protocol(Protocol.HTTP_1_1).code(code).message(if (code in 200..299) "OK" else "Error")
        .body(body.toResponseBody("application/json".toMediaType()))
        .build()
}
