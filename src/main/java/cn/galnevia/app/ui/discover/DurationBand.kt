package cn.galnevia.app.ui.discover

/** 耗时筛：maxS 为秒级耗时上限；any 为 null，不限制。 */
enum class DurationBand(val label: String, val maxS: Int?) {
    /**
     * Limits are in seconds, e.g. h3 = 3 * 3600 = 10800.
     */
    any("耗时不限", null), h3("<3h", 3 * 3600), h6("<6h", 6 * 3600), h10("<10h", 10 * 3600);
    /** 短标签：any 显示「不限」（无「耗时」前缀），其余同 label。 */
    val sheetLabel: String get() = if (this == any) "不限" else label
}
