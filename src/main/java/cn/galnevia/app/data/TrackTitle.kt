/*
 * Both isValidRename and default normalize first, so whitespace-only input is an invalid rename
 * and falls back to the date title.
 */
package cn.galnevia.app.data

import java.time.Instant
import java.time.ZoneId

/**
 * 路迹标题规则:规范化、按字(码点)计长、改名合法性与默认标题。
 */
object TrackTitle {
    /** 改名上限(字)。 */
    const val MAX_CHARS = 30

    private val SPACES = Regex("\\s+")

    /** 去首尾空白,中间连续空白(含换行)并成一个空格。 */
    fun normalize(raw: String): String = raw.trim().replace(SPACES, " ")

    /** 长度按码点计,一个 emoji 算一个字。 */
    fun length(s: String): Int = s.codePointCount(0, s.length)

    /** 规范化后非空且不超过 [MAX_CHARS] 个字。 */
    fun isValidRename(raw: String): Boolean {
        val s = normalize(raw)
        return s.isNotEmpty() && length(s) <= MAX_CHARS
    }

    /** 默认标题:已有名字规范化后非空就用它,否则「M月d日 随便溜溜」。 */
    fun default(name: String? = null, atMs: Long = System.currentTimeMillis()): String {
        // A time on 5 March in the device's zone gives "3月5日 随便溜溜", with no zero padding.
        name?.let(::normalize)?.takeIf { it.isNotEmpty() }?.let { return it }
        val d = Instant.ofEpochMilli(atMs).atZone(ZoneId.systemDefault())
        return "${d.monthValue}月${d.dayOfMonth}日 随便溜溜"
    }
}
