package cn.galnevia.app.link

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.ui.navi.NaviActivity

/**
 * 站外深链的解析 + 跳转仲裁。只认两种入口:
 *  - `https://<白名单 host>/<段>/<id>`,host 见 [WEB_HOSTS]
 *  - `galnevia://<段>/<id>` —— 应用内自定义协议
 *
 * 段只认 [WEB_ROUTES] 里的几种;任何不合格形态 [parse] 返回 null,绝不猜着开。
 */
object RouteDeepLink {

    const val APP_SCHEME = "galnevia"

    /** 校验通过的跳转目标。[id] 对路线/约伴就是分享码,对俱乐部是 16 位小写 hex id。 */
    sealed interface Target {
        val id: String

        /** `/r/<分享码>`:路线。 */
        data class Route(override val id: String) : Target

        /** `/ride/<分享码>`:约伴。 */
        data class Ride(override val id: String) : Target

        /** `/c/<id>`:俱乐部。 */
        data class Club(override val id: String) : Target
    }

    /** [open] 放不下时的原因,调用方据此给出提示。 */
    enum class Deferred {
        NONE,
        /** 导航进行中。 */
        NAVIGATING,
        /** 行程小结开着。 */
        SUMMARY
    }

    /**
     * 导航或小结开着时收到的目标先停在这里,由 [releaseParked] 放出;单槽,后来的覆盖先来的。
     */
    private var parked: Target? = null

    /** 宿主观察的当前跳转目标。 */
    var target: Target? by mutableStateOf(null)
        private set

    fun deferReason(): Deferred = when {
        // Navigation is checked first, so NAVIGATING wins when both navigation and the summary are
        // active.
        NaviCompanion.navigating -> Deferred.NAVIGATING
        NaviActivity.onScreen -> Deferred.SUMMARY
        else -> Deferred.NONE
    }

    /**
     * 能开就置 [target];放不下进 [parked] 并返回原因。
     */
    fun open(t: Target): Deferred {
        val why = deferReason()
        if (why != Deferred.NONE) {
            // A single slot: a second deferred link replaces the first, and only the latest is
            // released.
            parked = t
            return why
        }
        target = t
        return Deferred.NONE
    }

    /** 把 [parked] 里停着的目标移到 [target]。 */
    fun releaseParked() {
        val p = parked ?: return
        // The slot is cleared before target is set, so one parked link is released once.
        parked = null
        target = p
    }

    /** 清空 [target]。 */
    fun consume() {
        target = null
    }

    /** 解析 [uri];不是我们的链接返回 null。`opaque` URI 没有层级 path,直接拒。 */
    fun parse(uri: Uri?): Target? {
        // An opaque URI such as "galnevia:r/x" has no path segments, so it is rejected here.
        if (uri == null || uri.isOpaque) return null
        return parseParts(uri.scheme, uri.host, uri.pathSegments ?: emptyList())
    }

    /**
     * 纯字符串版:scheme、host 与已拆好的路径段。Uri.pathSegments 是解码后的,
     * 所以段校验在解码后生效。
     */
    internal fun parseParts(scheme: String?, host: String?, parts: List<String>): Target? {
        // A null host becomes "", which matches no entry in WEB_HOSTS or WEB_ROUTES.
        val platformHost = host?.lowercase().orEmpty()
        return when (scheme?.lowercase()) {
            "https" -> {
                // 段数必须恰好两段、段名必须在 WEB_ROUTES 里。多一层一律整链拒绝,不截取。
                if (platformHost !in WEB_HOSTS || parts.size != 2) return null
                WEB_ROUTES[parts[0]]?.invoke(parts[1])
            }
            APP_SCHEME -> {
                if (parts.size != 1) return null // 自定义协议:host 即段名,只带一段 id。
                WEB_ROUTES[platformHost]?.invoke(parts[0])
            }
            else -> null
        }
    }

    /** 分享码:1 到 64 位字母、数字、`_`、`-`。 */
    private fun isValidId(raw: String): Boolean =
        raw.length in 1..64 &&
            raw.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }

    /** 俱乐部 id:16 位小写 hex。 */
    private fun isValidClubId(raw: String): Boolean =
        raw.length == 16 && raw.all { it in '0'..'9' || it in 'a'..'f' }

    private val WEB_HOSTS = setOf("trailhub.example", "www.trailhub.example")

    /**
     * 段名 → 校验 id 并构造目标;id 不合格返回 null。
     */
    private val WEB_ROUTES: Map<String, (String) -> Target?> = mapOf(
        "r" to { id: String -> if (isValidId(id)) Target.Route(id) else null },
        "ride" to { id: String -> if (isValidId(id)) Target.Ride(id) else null },
        "c" to { id: String -> if (isValidClubId(id)) Target.Club(id) else null }
    )
}
