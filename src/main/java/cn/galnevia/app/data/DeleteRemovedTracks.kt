package cn.galnevia.app.data

// Deletes point files + trip photos of the removed track ids.
fun deleteRemovedTracks(removes: Set<String>) {
    // A missing points file is no error; File.delete just returns false.
    removes.forEach { id ->
        TrackStore.pointsFile(id).delete()
        TripPhotoStore.deleteTrip(id)
    }
}
