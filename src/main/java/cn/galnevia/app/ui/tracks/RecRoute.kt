package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Sub-screens reached from the Recording page. The [saveKey] is the
 * persisted form; the stack is saved and restored via [stackSaver].
 */
sealed interface RecRoute {
    /** Stable key used when saving the stack. One string per route. */
    val saveKey: String get() = when (this) {
        is Recorder -> "rec"
        is TripLog -> "triplog"
        is RideReport -> "ridereport"
        is TrackDetail -> "track:$id"
        is RouteDetail -> "route:$id"
        is Membership -> "membership"
        is Login -> "login"
    }

    /** The recording body; always the bottom of a restored stack. */
    data object Recorder : RecRoute

    /** 行程清单: the trip log. */
    data object TripLog : RecRoute

    /** 骑行报告: the ride report. */
    data object RideReport : RecRoute

    /** A user track, by id. */
    data class TrackDetail(val id: String) : RecRoute

    /** A route, by id. */
    data class RouteDetail(val id: String) : RecRoute

    /** The membership hub. */
    data object Membership : RecRoute

    /** The login prompt. */
    data object Login : RecRoute

    /**
     * Restoring an empty list yields just [Recorder]. Only the first entry is checked, so a
     * Recorder later in the saved keys stays and the stack then holds it twice.
     */
    companion object {
        /** Inverse of [saveKey]; null for unknown keys or an empty id. */
        fun fromSaveKey(key: String): RecRoute? = when (key) {
            "rec" -> Recorder
            "triplog" -> TripLog
            "ridereport" -> RideReport
            "membership" -> Membership
            "login" -> Login
            else -> when {
                // Only the leading prefix is removed, so "track:a:b" gives id "a:b"; a bare
                // "track:" gives null and is dropped on restore.
                key.startsWith("track:") -> key.removePrefix("track:").takeIf { it.isNotEmpty() }?.let { TrackDetail(it) }
                // Same rule as tracks: everything after "route:" is the id.
                key.startsWith("route:") -> key.removePrefix("route:").takeIf { it.isNotEmpty() }?.let { RouteDetail(it) }
                else -> null
            }
        }

        /** Saves the stack as keys. Restore drops unknown keys and prepends
         *  Recorder when it is not already first. */
        val stackSaver: Saver<SnapshotStateList<RecRoute>, Any> = listSaver(
            save = { stack -> stack.map { it.saveKey } },
            restore = { keys ->
                val routes = keys.mapNotNull { fromSaveKey(it) }
                mutableStateListOf<RecRoute>().also { if (routes.firstOrNull() != Recorder) it.add(Recorder); it.addAll(routes) }
            },
        )
    }
}
