/*
 * Holding the store mutex on the IO dispatcher, deletes the track directory and all trip photos;
 * does nothing when no app context is set.
 */
package cn.galnevia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

/** 抹除全部本地轨迹。 */
suspend fun purgeAll() {
    TrackStore.appCtx ?: return
    TrackStore.mutex.withLock {
        withContext(Dispatchers.IO) {
            TrackStore.dir().deleteRecursively()
            TripPhotoStore.purgeAll()
        }
    }
}
