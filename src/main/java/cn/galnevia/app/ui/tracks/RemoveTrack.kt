package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.TrackStore

/**
 * Removes the track with the given id from the track store.
 */
suspend fun removeTrack(id: String) {
    // Calls the store directly; any failure it throws reaches the caller unhandled.
    TrackStore.remove(id)
}
