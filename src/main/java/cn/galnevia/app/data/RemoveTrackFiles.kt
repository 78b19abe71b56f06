/*
 * Deletes one track's points file and trip photos, then prunes photos against the kept tracks.
 */
package cn.galnevia.app.data

private suspend fun removeTrackFiles(id: String, kept: List<RecordedTrack>) {
    TrackStore.pointsFile(id).delete()
    TripPhotoStore.deleteTrip(id)
    TrackStore.prunePhotos(kept)
}
