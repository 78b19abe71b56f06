/*
 * Holds one card chip's text and the style it is drawn with.
 */
package cn.galnevia.app.ui.discover

/** 卡片上的轻量标签：文字 + 样式 */
data class DiscoverCardTag(val text: String, val style: Style) {
    enum class Style { Filled, Brand, Surface }
}
