/*
 * Bundles the text for one share request, with JPEG off by default.
 */
package cn.galnevia.app.ui.share

data class SystemShare(val fileStem: String, val title: String, val text: String, val chooserTitle: String, val jpeg: Boolean = false)
