/*
 * The order in which the entries are declared fixes the order of availableItems. defaultOn feeds
 * defaultItems, and estimate marks approximated values.
 */
package cn.galnevia.app.ui.share

/**
 * 周/年报海报的分享项。
 */
enum class RideReportCardItem(
    val label: String,
    /** 估算值(如倾角)。 */
    val estimate: Boolean = false,
    /** 首次进选器的默认勾选。 */
    val defaultOn: Boolean = false,
) {
    DISTANCE("里程", defaultOn = true),
    DAYS("天数", defaultOn = true),
    RIDES("趟数", defaultOn = true),
    ASCENT("爬升", defaultOn = true),
    DURATION("时长"),
    MAX_ALT("最高海拔"),
    SPEED("最高速"),

    /** 估算值,默认关。 */
    LEAN("最大倾角", estimate = true),

    /** 年报地理战绩。 */
    PROVINCES("点亮的省份", defaultOn = true),
}
