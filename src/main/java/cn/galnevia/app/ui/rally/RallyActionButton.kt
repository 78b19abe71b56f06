/*
 * Button model that pairs a RallyActionKind with a title, where sub defaults to null.
 */
package cn.galnevia.app.ui.rally

data class RallyActionButton(
    val kind: RallyActionKind,
    val title: String,
    val sub: String? = null,
)
