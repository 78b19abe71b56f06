/*
 * Holds touch-down coordinates and mutable flags for one press. It has no logic.
 */
package cn.galnevia.app.ui.tracks

/** 按压时共用的手势状态。 */
internal class HoldState {
    var downX = 0f
    var downY = 0f
    var moving = false
    var paused = false
    var gesture = false
    var fingerDown = false
    var idleGesture = false
}
