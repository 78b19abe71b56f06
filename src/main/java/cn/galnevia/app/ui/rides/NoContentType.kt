/*
 * Maps any item to null, giving no content type at all.
 */
package cn.galnevia.app.ui.rides

private val NoContentType: (Any?) -> Any? = { _ -> null }
