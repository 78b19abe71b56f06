/*
 * Deletes the track directory and trip photos without taking the store mutex.
 */
package cn.galnevia.app.data

private suspend fun purgeAllWipe() {
    TrackStore.dir().deleteRecursively()
    TripPhotoStore.purgeAll()
}
