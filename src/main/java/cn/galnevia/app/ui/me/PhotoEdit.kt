/*
 * Whether the photo was left as is, replaced or removed.
 */
package cn.galnevia.app.ui.me

internal enum class PhotoEdit { NONE, REPLACED, REMOVED }
