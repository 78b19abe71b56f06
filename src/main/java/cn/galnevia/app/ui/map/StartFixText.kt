/*
 * Holds the sprite's visible strings. The LINE_ texts are alert subtitles that
 * StartRowModel.alerted swaps in, and most of the others are the plain subtitles that of chooses.
 */
package cn.galnevia.app.ui.map

/** 起点精灵的可见文案单一信源。 */
object StartFixText {
    const val MY_LOCATION = "我的位置"
    const val LOCATING = "正在定位…"
    const val BUTTON_WAITING = "正在定位…"
    const val STALLED = "一直没定到你的位置"
    const val NEED_PERMISSION = "开启定位后自动以你的位置为起点"
    const val REDUCED = "只授予了「大致位置」"
    const val ABROAD = "境外位置"
    const val LOCATED = "已定位"
    const val LINE_NEED_PERMISSION = "先开启定位,或先选一个起点"
    const val LINE_STALLED = "还没拿到定位,稍等再试(或先选一个起点)"
    const val LINE_ABROAD = "起点在境外,请先选一个国内起点"
}
