package cn.galnevia.app.ui.tracks

import android.content.Context

import cn.galnevia.app.ui.share.saveTripToAlbum

/**
 * "Save then discard": write the trip to the album, and ONLY on success drop the
 * buffer, so a failure keeps the trip in its buffer for a retry.
 */
internal suspend fun saveTripThenDiscard(photoCtx: Context, trip: String, onDiscard: () -> Unit) {
    // Suspends until the album write returns; onDiscard then runs in the same coroutine.
    if (saveTripToAlbum(photoCtx, trip)) onDiscard()
}
