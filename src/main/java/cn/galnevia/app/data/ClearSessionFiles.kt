package cn.galnevia.app.data

// Removes the recording-session file and the end-recording marker. Returns whether the
// marker file was removed.
fun clearSessionFiles(): Boolean {
    // The session file's delete result is ignored; only the marker's result is returned.
    TrackStore.sessionFile().delete()
    return TrackStore.stoppedFile().delete()
}
