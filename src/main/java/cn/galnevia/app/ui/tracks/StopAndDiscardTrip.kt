package cn.galnevia.app.ui.tracks

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.galnevia.app.ui.share.saveTripToAlbum

/** Save the trip to the album first; ONLY on success stop + discard (a failed
 *  save keeps everything for retry). */
internal suspend fun stopAndDiscardTrip(
    ctx: Context,
    trip: String,
    nothingSaved: MutableState<Boolean>,
) {
    // Stop precedes discard; nothingSaved becomes true only after both calls have returned.
    if (saveTripToAlbum(ctx, trip)) {
        TrackRecorder.stop(ctx)
        TrackRecorder.discard()
        nothingSaved.value = true
    }
}
