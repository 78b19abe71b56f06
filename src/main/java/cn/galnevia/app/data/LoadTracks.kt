package cn.galnevia.app.data

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun loadTracks(generation: Int) {
    // The index is read while holding the store mutex.
    val index = TrackStore.mutex.withLock { TrackStore.readIndex() }
    // Only assign the index if the generation did not change while it was read.
    if (generation == TrackStore.generation) TrackStore.tracks = index
    // Publish loaded state only after tracks is assigned.
    TrackStore.loaded = true
    // Waiters resume even when a newer generation discarded this index.
    TrackStore.loadedSignal.complete(Unit)
    if (generation == TrackStore.generation) RideLedger.backfillIfNeeded(index)
    // A failed session read leaves pendingTripId null.
    val sess = runCatching { TrackStore.readSession() }.getOrNull()
    val startupTripId = sess?.tripId
    TrackStore.pendingTripId = startupTripId
    withContext(Dispatchers.IO) {
        // Trip ids that still own camera shots and photos.
        val known = index.map { it.id } + listOfNotNull(startupTripId)
        // A failed recovery is dropped, so photo pruning still runs.
        val r = runCatching {
            TripPhotoStore.recoverPendingCameraShot(
                File(TrackStore.appCtx.cacheDir, "camera"),
                { tid -> known.contains(tid) },
            )
        }.getOrNull()
        if (r != null) Log.i("PENDINGSHOT", "启动补收相机结果:${r.outcome}")
        TripPhotoStore.prune(known)
    }
}
