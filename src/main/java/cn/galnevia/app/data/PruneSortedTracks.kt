package cn.galnevia.app.data

// Deletes point files + trip photos of tracks beyond the first 100.
fun pruneSortedTracks(sorted: List<RecordedTrack>, kept: List<RecordedTrack>) {
    // The order of sorted decides which 100 survive; CreatedAtDescending keeps the newest.
    sorted.drop(100).forEach {
        TrackStore.pointsFile(it.id).delete()
        TripPhotoStore.deleteTrip(it.id)
    }
    TrackStore.prunePhotos(kept)
}
