package cn.galnevia.app.ui.tracks

/** 单条检查结果：expected 与 actual 一致才 PASS。 */
internal data class Check(val name: String, val expected: String, val actual: String) {
    /**
     * Exact string match, so any difference in case or spacing fails.
     */
    val pass get() = expected == actual
}
