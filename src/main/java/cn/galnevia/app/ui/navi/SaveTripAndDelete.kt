/*
 * Saves a trip's photos to the album, then deletes the stored trip and calls onDone.
 */
package cn.galnevia.app.ui.navi

import android.content.Context

import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.share.saveTripToAlbum

/** 保存成功才删记录 */
internal suspend fun saveTripAndDelete(ctx: Context, photoTripId: String, onDone: () -> Unit) {
    if (saveTripToAlbum(ctx, photoTripId)) {
        TripPhotoStore.deleteTrip(photoTripId)
        onDone()
    }
}
