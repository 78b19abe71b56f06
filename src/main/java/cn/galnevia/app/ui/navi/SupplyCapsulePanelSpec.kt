/*
 * Holds the supply panel's fixed texts, sizes and dwell times, plus small helpers that pick the
 * charging or fuel wording, build a row's accessibility label and cap the card width for narrow
 * screens.
 */
package cn.galnevia.app.ui.navi

import cn.galnevia.app.navi.SupplyCapsule

// Panel content texts and sizes.
object SupplyCapsulePanelSpec {
    const val VIA = "途经这里"
    const val CANCEL = "取消"
    const val FOREVER_HINT = "可在 我的 › 设置 › 导航 里重新打开"
    const val HIDE_TRIP = "这趟先不显示"
    const val HIDE_FOREVER = "以后都不显示"

    const val CARD_WIDTH_DP = 280
    const val DIST_WIDTH_DP = 84
    const val ROW_HEIGHT_DP = 48
    const val VISIBLE_ROWS = 5

    const val HINT_DWELL_MS = 2_000L
    const val RESULT_DWELL_MS = 1_500L

    const val NARROW_INSET_DP = 32

    fun title(charge: Boolean): String = if (charge) "沿途充电站" else "沿途加油站"

    fun empty(charge: Boolean): String = if (charge) "前方没有查到充电站" else "前方没有查到加油站"

    fun confirm(name: String): String = "途经 $name?"

    /**
     * Adds the tap cue only when the row is tappable, so a plain row reads as just its name and
     * distance.
     */
    fun rowA11y(r: SupplyCapsule.Row): String =
        "${r.name},${r.distText}" + if (r.tappable) ",点按途经" else ""

    // Card width: min(CARD_WIDTH, screen width − NARROW_INSET).
    fun cardWidthDp(screenWidthDp: Float): Float =
        minOf(CARD_WIDTH_DP.toFloat(), screenWidthDp - NARROW_INSET_DP)
}
