package cn.galnevia.app.ui.navi

// Pill geometry and texts.
object SupplyCapsuleSpec {
    const val USE_BAIDU_SLOT = true
    const val ICON_DP = 24
    const val SLOT_HEIGHT_DP = 46
    /**
     * Half of this, 17 dp, is what the harness subtracts so the pill's center sits at
     * CENTER_FRACTION.
     */
    const val HEIGHT_DP = 34
    const val RIGHT_GAP_DP = 6
    const val CENTER_FRACTION = 0.40f // pill vertical center as a fraction of the screen height
    // Pill show/hide fade duration.
    const val FADE_MS = 200L

    fun pillA11y(text: String, charge: Boolean): String =
        "$text,点开看沿途" + (if (charge) "充电站" else "加油站")

    // The pill sits in the slot only in portrait, with the slot enabled, attached and shown.
    fun inSlot(
        useSlot: Boolean, landscape: Boolean, slotAttached: Boolean, slotShown: Boolean,
    ): Boolean = useSlot && !landscape && slotAttached && slotShown
}
