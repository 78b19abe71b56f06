/*
 * Pairs each road preference with its label and an optional vibe.
 */
package cn.galnevia.app.ui.createroute

/** 去程道路偏好（仅到地点意图有效）。 */
enum class RouteGenRoadPref(val label: String, val vibe: AIVibe?) {
    any("不限", null), minor("多走小路", AIVibe.roadMinor), major("多走大路", AIVibe.roadMajor)
}
