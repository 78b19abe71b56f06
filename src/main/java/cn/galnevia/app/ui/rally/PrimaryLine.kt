/*
 * Holds a title, a tint and an optional detail, while more and stale default to null.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.ui.graphics.Color

data class PrimaryLine(val title: String, val detail: String?, val tint: Color, val more: String? = null, val stale: String? = null)
