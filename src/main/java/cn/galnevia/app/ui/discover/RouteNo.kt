package cn.galnevia.app.ui.discover

/**
 * 发现页线路编号解析:从任意文字中抠出 8 位数字当线路编号。
 * 全角数字先规整成半角再匹配。
 *
 * 纯函数,与 Android 无关。
 */
object RouteNo {

    const val LENGTH = 8

    /** 匹配孤立的 8 位数字:左右不接数字 → 更长数字串里的子串不误命中。 */
    private val standalone8 = Regex("(?<![0-9])[0-9]{8}(?![0-9])")

    /**
     * 从任意文字中提取首个孤立的 8 位数字(全角数字先规整);
     * 没有时把所有数字拼起来取前 8 位兜底(可能不足 8 位,没有数字时为空串)。
     */
    fun extract(raw: String): String {
        // Fullwidth digits map one-to-one, e.g. "１２" becomes "12".
        val norm = raw.map { ch -> if (ch in '０'..'９') ('0' + (ch - '０')) else ch }.joinToString("")
        // First isolated match wins: "123456789 12345678" gives "12345678".
        standalone8.find(norm)?.let { return it.value }
        val digits = norm.filter { it in '0'..'9' }
        // "12-34-56-78-90" gives "12345678"; no digits gives "".
        return digits.take(8)
    }
}
