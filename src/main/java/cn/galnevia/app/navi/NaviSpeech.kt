/*
 * Cleans a navigation voice line. It strips usraud tags and bracketed pinyin polyphone marks, and
 * returns null for a blank line or one containing DROP_SERVING. A whole sentence that matches
 * WHOLE, ignoring trailing punctuation, becomes BRAND_LINE; otherwise the listed PHRASES are
 * replaced inside the text.
 */
package cn.galnevia.app.navi

/**
 * 清理导航播报文本：去掉标签和多音字标注，丢掉不播的句子，把百度的品牌句换成自家的。
 */
object NaviSpeech {
    const val BRAND_LINE = "远途持续为您导航"

    private const val DROP_SERVING = "百度导航持续为您服务"

    /** 括号里拼音加声调 1-5 的多音字标注。 */
    private val POLYPHONE = Regex("[(（](?:[a-z]+[1-5])+[)）]")

    private val USRAUD = Regex("</?usraud>", RegexOption.IGNORE_CASE)

    // 去掉句尾标点后整句相同才替换
    private val WHOLE = mapOf(
        "百度地图将持续为您导航" to BRAND_LINE,
        "百度地图持续为您导航" to BRAND_LINE,
    )

    // 句中出现就替换
    private val PHRASES = listOf(
        "百度地图正在为您进行全程护航" to "远途正在为您导航",
        "百度地图将继续为您导航" to "远途将继续为您导航",
    )

    private val TRAILING_PUNCT = Regex("[。！!，,.]+$")

    /** 返回 null 表示这句不播。 */
    fun clean(raw: String): String? {
        val s = POLYPHONE.replace(USRAUD.replace(raw, ""), "").trim()
        if (s.isEmpty() || s.contains(DROP_SERVING)) return null
        // Example: "百度地图持续为您导航。" loses its "。", matches, and BRAND_LINE comes back without the
        // period.
        WHOLE[TRAILING_PUNCT.replace(s, "")]?.let { return it }
        var out = s
        for ((from, to) in PHRASES) out = out.replace(from, to)
        return out
    }
}
