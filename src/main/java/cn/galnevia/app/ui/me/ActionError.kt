/*
 * Pairs a title with a message, visible only inside this file.
 */
package cn.galnevia.app.ui.me

private data class ActionError(val title: String, val message: String)
