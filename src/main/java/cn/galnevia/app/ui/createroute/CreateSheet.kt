package cn.galnevia.app.ui.createroute

/** Which sheet is open on the create screen: none, or a point picker for a target. */
internal sealed interface CreateSheet {
    data object None : CreateSheet
    /**
     * Data class, so two pickers for the same target compare equal.
     */
    data class Point(val target: PointTarget) : CreateSheet
}
