/*
 * Notifies the controller when focus is lost after hadFocus[0] was set.
 */
package cn.galnevia.app.ui.map

internal fun windowFocusLost(focused: Boolean, hadFocus: Array<Boolean>, c: VoiceController) {
    if (!focused && hadFocus[0]) c.windowLostFocus()
}
