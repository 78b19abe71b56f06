/*
 * Parses intersection direction codes and gives each one a spoken phrase.
 */
package cn.galnevia.app.data

/** 路口动作方向;枚举名即线上取值,spoken 为口语说法。 */
enum class CruiseDir(val spoken: String) {
    U("掉头"), L("左转"), S("直行"), R("右转");

    companion object {
        /**
         * The match is exact and case-sensitive, and unknown codes return null rather than
         * throwing as valueOf does.
         */
        fun of(wire: String): CruiseDir? = entries.firstOrNull { it.name == wire }
    }
}
