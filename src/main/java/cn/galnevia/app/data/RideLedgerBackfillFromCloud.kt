/*
 * Hands cloud-pulled tracks to book.adoptCloudTracks with the default time zone, then publishes
 * and logs only when the returned count is positive.
 */
package cn.galnevia.app.data

import android.util.Log
import java.util.TimeZone

internal suspend fun backfillFromCloud(
    book: RideLedgerBook,
    pulled: List<Pair<RecordedTrack, List<TrackPoint>>>,
    owner: String,
    hardG: Double,
) {
    // 照片数按轨迹 id 从本地照片库取。
    val n = book.adoptCloudTracks(
        pulled, owner, { tid -> TripPhotoStore.count(tid) },
        hardG = hardG, zone = TimeZone.getDefault(),
    )
    if (n > 0) {
        RideLedger.publish(book)
        Log.d("RideLedger", "云端拉回的轨迹补了 $n 行")
    }
}
