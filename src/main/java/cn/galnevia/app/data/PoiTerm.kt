package cn.galnevia.app.data

/**
 * POI 搜索词规划器。输入是“目的地”框的原始文本（trim 后判断）。
 *
 * - 含中文字符 → [PoiTermPlan.AUTO]；
 * - 非空但无中文 → [PoiTermPlan.EXPLICIT]；
 * - 空 → [PoiTermPlan.NONE]。
 */
object PoiTerm {

    fun plan(raw: String): PoiTermPlan {
        // Trim first so whitespace-only input plans NONE rather than EXPLICIT.
        val s = raw.trim()
        return when {
            s.isEmpty() -> PoiTermPlan.NONE
            // Checked after emptiness, so only non-blank text reaches the CJK test.
            SpokenDestination.hasCjk(s) -> PoiTermPlan.AUTO
            else -> PoiTermPlan.EXPLICIT
        }
    }

    /** EXPLICIT 按钮文案：`搜索「泰安」`（原串 trim 后引用）。 */
    fun explicitTitle(term: String): String = "\u641c\u7d22\u300c${term.trim()}\u300d"

    /** EXPLICIT 无障碍文案。 */
    fun explicitA11y(term: String): String = "\u641c\u7d22 ${term.trim()}"
}
