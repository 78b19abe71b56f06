/*
 * Parses a road preference string; null or unknown values become ANY.
 */
package cn.galnevia.app.navi

/** 行驶偏好：国道优先 / 高速优先 / 不限。 */
enum class RoadType {
    NATIONAL, EXPRESS, ANY;

    companion object {
        fun of(s: String?) = when (s) { "national" -> NATIONAL; "express" -> EXPRESS; else -> ANY }
    }
}
