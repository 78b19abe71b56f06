/*
 * Starts a new session journal by clearing the stopped marker and overwriting the session file
 * with a start header line.
 */
package cn.galnevia.app.data

private suspend fun journalOpenWrite(tripId: String, startMs: Long) {
    TrackStore.dir().mkdirs()
    TrackStore.stoppedFile().delete()
    // 只有合法的 tripId 才写入 trip 字段
    val tripField = if (TripPhotoRules.isValidTripId(tripId)) ",\"trip\":\"$tripId\"" else ""
    TrackStore.sessionFile().writeText("""{"start":$startMs$tripField}""" + "\n")
}
