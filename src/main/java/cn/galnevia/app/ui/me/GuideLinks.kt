/*
 * Classifies a link against the fixed guide address: the page itself, or the page followed by a
 * query or anchor, stays in the window; web links go to a browser, mailto to mail, and anything
 * else is dropped.
 */
package cn.galnevia.app.ui.me

import android.net.Uri

/**
 * 成员指南的硬编码地址与链接路由决策。
 */
object GuideLinks {

    /** 指南页面地址。 */
    const val PAGE = "https://app.example/guide/"

    /** 带版本 query 的指南地址。 */
    fun url(): String = "$PAGE?v=${Uri.encode("0.4.90")}"

    /**
     * 链接的四种去向。
     */
    sealed interface Route {
        /** 指南页本身（含 query 或锚点），留在窗口内开。 */
        data object InWindow : Route
        /** http / https，交给浏览器。 */
        data class Browser(val url: String) : Route
        /** mailto:，交给邮件客户端。 */
        data class Mail(val url: String) : Route
        /** 其他 scheme 一律丢弃。 */
        data object Ignore : Route
    }

    fun route(url: String): Route {
        // 只有本页地址本身，或其后紧跟 ? / # 的才算站内。
        if (url == PAGE || url.startsWith("$PAGE?") || url.startsWith("$PAGE#")) {
            return Route.InWindow
        }
        // The scheme is the text before the first colon, lowercased so "HTTPS:" also matches; a
        // url with no colon yields "" and is ignored.
        return when (url.substringBefore(':', "").lowercase()) {
            "http", "https" -> Route.Browser(url)
            "mailto" -> Route.Mail(url)
            else -> Route.Ignore
        }
    }
}
