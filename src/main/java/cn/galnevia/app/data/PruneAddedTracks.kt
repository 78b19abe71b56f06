package cn.galnevia.app.data

// Deletes point files + trip photos of tracks beyond the first 100.
fun pruneAddedTracks(all: List<RecordedTrack>, kept: List<RecordedTrack>) {
    // drop never fails on short lists, so 100 or fewer tracks delete nothing.
    all.drop(100).forEach {
        TrackStore.pointsFile(it.id).delete()
        TripPhotoStore.deleteTrip(it.id)
    }
    TrackStore.prunePhotos(kept)
}
