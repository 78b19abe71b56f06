/*
 * Builds WeChat link-card payloads and keeps titles within TITLE_MAX grapheme clusters. Counting
 * and cutting use BreakIterator, so combined emoji are never split. landing pairs the remote
 * landing URL with a clipped title and a fixed summary. fitTitle and clipTitle both rely on
 * graphemeCount and graphemePrefix.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RemoteConfig

/**
 * 微信链接分享的载体:[url] 打开地址 · [title] 卡片标题 · [desc] 卡片摘要。
 */
data class ShareLink(
    val url: String,
    val title: String,
    val desc: String,
) {
    companion object {
        /**
         * 落地页链接:[url] = [RemoteConfig.shareLandingUrl];title 经 [clipTitle] 截到 ≤[TITLE_MAX] grapheme。
         */
        fun landing(title: String) = ShareLink(
            url = RemoteConfig.shareLandingUrl,
            title = clipTitle(title),
            desc = LANDING_DESC,
        )

        /** 时长副标题([Fmt.hm])。 */
        fun titleDuration(seconds: Int) = Fmt.hm(seconds)

        /**
         * 名称 + 后缀,整行 ≤[TITLE_MAX] grapheme;超出时截短名称并加省略号,后缀保留。
         */
        fun fitTitle(name: String, suffix: String): String {
            val sufCount = graphemeCount(suffix)
            if (graphemeCount(name) <= TITLE_MAX - sufCount) return name + suffix
            // One slot is reserved for the ellipsis, so an 8-grapheme suffix leaves 21 for the
            // name. The floor of 1 keeps at least one name grapheme, even when a long suffix
            // pushes the line past TITLE_MAX.
            val nameMax = maxOf(1, TITLE_MAX - 1 - sufCount)
            return graphemePrefix(name, nameMax) + "…" + suffix
        }

        /** 超过 [TITLE_MAX] grapheme 时截到 [TITLE_MAX]-1 个并加省略号。 */
        fun clipTitle(t: String): String = if (graphemeCount(t) <= TITLE_MAX) t else graphemePrefix(t, TITLE_MAX - 1) + "…"

        /** grapheme 数(按 [Char] 计会把组合 emoji 拆开)。 */
        internal fun graphemeCount(s: String): Int {
            if (s.isEmpty()) return 0
            val it = java.text.BreakIterator.getCharacterInstance(); it.setText(s); var n = 0
            while (it.next() != java.text.BreakIterator.DONE) n++
            return n
        }

        /** [s] 的前 [count] 个 grapheme;不足时返回原串。 */
        internal fun graphemePrefix(s: String, count: Int): String {
            if (count <= 0) return ""
            val iter = java.text.BreakIterator.getCharacterInstance(); iter.setText(s)
            var end = 0
            // Each next() moves to the end of one more grapheme. Reaching DONE means the string is
            // shorter than count, so the whole string is returned.
            repeat(count) { end = iter.next(); if (end == java.text.BreakIterator.DONE) return s }
            return s.substring(0, end)
        }

        /** 落地页链接的卡片摘要。 */
        const val LANDING_DESC = "野径 · 摩旅路线复刻社区,点开了解野径"

        /** 标题 grapheme 上限。 */
        const val TITLE_MAX = 30
    }
}
