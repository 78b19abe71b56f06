/*
 * Lists the reasons the nearby list can be empty.
 */
package cn.galnevia.app.ui.map

/** 附近列表为空时的原因 */
internal enum class NearbyEmpty {
    NOT_DETERMINED,
    DENIED,
    LOCATING,
    LOCATING_STALLED,
    NONE,
    NONE_HERE,
    FAILED
}
