/*
 * Maps wire strings to icon values and back, treating any string that no entry matches as HAZARD.
 */
package cn.galnevia.app.data

/** 事件图标枚举（wire 字符串 ↔ 枚举）。 */
enum class CruiseIcon(val wire: String) {
    CURVE_LEFT("curve_left"),
    CURVE_RIGHT("curve_right"),
    CURVE_SERIES("curve_series"),
    SLOPE_DOWN("slope_down"),
    SLOPE_UP("slope_up"),
    ROCK("rock"),
    VILLAGE("village"),
    CHILDREN("children"),
    HAZARD("hazard");

    companion object {
        /**
         * Scans entries in declaration order, so an empty or unknown wire string returns HAZARD,
         * never null.
         */
        fun of(wire: String): CruiseIcon =
            entries.firstOrNull { it.wire == wire } ?: HAZARD
    }
}
