/*
 * Holds a rectangle's top-left corner and size, and cx/cy derive its center.
 */
package cn.galnevia.app.ui.common

/** 视觉框：左上角 + 尺寸，中心由此派生。 */
internal data class Frame(val left: Float, val top: Float, val w: Float, val h: Float) {
    val cx get() = left + w / 2f
    val cy get() = top + h / 2f
}
