package cn.galnevia.app.ui.offroad

/** Top-level page within the off-road flow. */
internal sealed interface FlowPage {
    /**
     * Sealed with three objects, so a `when` over pages needs no else branch.
     */
    data object Main : FlowPage
    data object Entries : FlowPage
    data object Publish : FlowPage
}
