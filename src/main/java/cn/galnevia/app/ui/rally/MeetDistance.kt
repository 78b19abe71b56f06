package cn.galnevia.app.ui.rally

/** Distance to the meet point. */
sealed interface MeetDistance {
    /**
     * None and Unknown are separate cases, not Known(0.0), so an exhaustive when must handle all
     * three.
     */
    data class Known(val meters: Double) : MeetDistance

    data object Unknown : MeetDistance

    data object None : MeetDistance
}
