package cn.galnevia.app.ui.tracks

/** One stat tile: a value (+ optional unit) over its key, an optional sub-line,
 *  and an optional estimate mark. `big` selects the larger tile size. */
internal data class ReportTile(
    val key: String,
    val value: String,
    val unit: String? = null,
    val sub: String? = null,
    val estimate: Boolean = false,
    val big: Boolean = false,
)
