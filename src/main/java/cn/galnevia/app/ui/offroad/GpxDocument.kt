/*
 * Holds an optionally named GPX track whose points are grouped into separate segments.
 */
package cn.galnevia.app.ui.offroad

data class GpxDocument(
    val name: String?,
    val segments: List<List<GpxPoint>>
)
