/*
 * Tones a HeaderSeg can carry; NORMAL is its default.
 */
package cn.galnevia.app.ui.rally

enum class HeaderTone { NORMAL, DANGER, WARN }
