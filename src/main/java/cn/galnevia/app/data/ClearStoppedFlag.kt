/*
 * Deletes the file from TrackStore.stoppedFile(), ignoring whether the delete succeeded.
 */
package cn.galnevia.app.data

fun clearStoppedFlag() {
    TrackStore.stoppedFile().delete()
}
