/*
 * Holds two boolean flags, expanded and menu, each false by default.
 */
package cn.galnevia.app.ui.rally

data class RidePageShot(val expanded: Boolean = false, val menu: Boolean = false)
