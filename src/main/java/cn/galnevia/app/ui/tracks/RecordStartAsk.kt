package cn.galnevia.app.ui.tracks

/**
 * Which system permission is being asked for before recording starts.
 */
enum class RecordStartAsk {
    /** No ask pending. */
    NONE,

    /** Asking for location permission. */
    LOCATION,

    /** Asking for notification permission. */
    NOTIFICATION,
}
