/*
 * Data for one decision strip entry: its kind, title and an optional deadline.
 */
package cn.galnevia.app.ui.rally

data class DecisionStripModel(
    val kind: DecisionKind, val title: String, val deadlineIso: String? = null,
    val deadlineMs: Long? = null,
)
