/*
 * The six stats a user can tick, each with its display label.
 */
package cn.galnevia.app.ui.share

/** 图文卡可勾选的统计项，[label] 为显示名。 */
enum class PhotoStat(val label: String) {
    ASCENT("累计爬升"),
    PROFILE("海拔剖面"),
    MAX_ALT("最高海拔"),
    AVG_HR("平均心率"),
    LEAN("最大倾角"),
    MAX_SPEED("最高速"),
}
