/*
 * Holds one member's pin and bar ratio; priority ranks overlapping pins.
 */
package cn.galnevia.app.ui.rally

data class TeamBarPin(
    val info: TeamPinInfo,
    val ratio: Double,
) {
    /** 压叠优先级:自己最高,其余按状态 ordinal 递减 */
    val priority: Int get() = if (info.isMe) 9 else 4 - info.status.ordinal
}
