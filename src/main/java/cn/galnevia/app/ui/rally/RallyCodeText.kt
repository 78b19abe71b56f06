package cn.galnevia.app.ui.rally

/**
 * 6 位集结码文本归一 + 识别共享规则。
 *
 * alphabet 共 32 个字符——字母排除 I/O，数字排除 0/1。
 */
object RallyCodeText {
    const val LENGTH: Int = 6

    /** 大写字母 A-Z 排除 I/O + 数字 2-9。 */
    const val ALPHABET: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * 输入文本归一：大写 → 过滤非 [ALPHABET] 字符 → 截断前 [LENGTH] 位。
     */
    fun normalized(raw: String): String =
        raw.uppercase().filter { it in ALPHABET }.take(LENGTH)

    /**
     * 从文本中识别 6 位码：
     *  1. 若含 "集结码" 关键字，优先在其后查找独立的码段；
     *  2. 否则在全文中查找独立的码段；
     *  3. 仍未找到时，去掉空白与 -.·_ 分隔符后，整段恰为合法码才返回。
     */
    fun recognize(text: String): String? {
        val upper = text.uppercase()
        // Boundaries check A-Z0-9 rather than ALPHABET, so "ABCDEF1" gives no regex match.
        val codeRegex = Regex("(?<![A-Z0-9])[$ALPHABET]{$LENGTH}(?![A-Z0-9])")

        val anchor = upper.indexOf("集结码")
        if (anchor >= 0) {
            // Search starts right after the three-character keyword; the CJK character before it
            // passes the lookbehind.
            codeRegex.find(upper, anchor + 3)?.let { return it.value }
        }

        codeRegex.find(upper)?.let { return it.value }

        // Fallback joins split codes: "AB-CD EF" becomes "ABCDEF".
        val compact = upper.filterNot { it.isWhitespace() || it in "-.·_" }
        return compact.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
    }
}
