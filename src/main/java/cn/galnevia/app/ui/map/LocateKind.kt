/*
 * Names the two states the locate button icon can take; Idle has ordinal 0.
 */
package cn.galnevia.app.ui.map

/**
 * 定位钮图标状态。
 * Idle=未跟随;Following=跟随中。
 */
enum class LocateKind {
    Idle,
    Following,
}
