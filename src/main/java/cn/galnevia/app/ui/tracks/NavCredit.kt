/*
 * Four named sources for a navigation credit. The enum has no behaviour.
 */
package cn.galnevia.app.ui.tracks

/** 导航署名的来源口径。 */
internal enum class NavCredit {
    NONE_SIMULATED,
    BY_TRACK,
    BY_ENGINE,
    BY_CRUISE,
}
