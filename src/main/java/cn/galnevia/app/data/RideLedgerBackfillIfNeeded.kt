/*
 * Reads the shared book and gives book.backfill a TrackStore point loader and a
 * RideLedgerMath.entry builder tagged "record" with the current time.
 */
package cn.galnevia.app.data

import android.util.Log
import java.util.TimeZone

internal suspend fun backfillIfNeeded(tracks: List<RecordedTrack>) {
    val book = RideLedger.book()
    // 阈值与时区在回填前取一次，整轮回填共用。
    val hardG = RemoteConfig.rideHardAccelG
    val zone = TimeZone.getDefault()
    val n = book.backfill(
        tracks,
        { tid -> TrackStore.load(tid) },
        { t, pts ->
            RideLedgerMath.entry(
                t, pts, "record", t.owner, null, null, TripPhotoStore.count(t.id),
                hardG, zone, System.currentTimeMillis(),
            )
        },
    )
    // Publishes even when nothing was backfilled; only a positive count adds the log and the
    // ledger cloud sync kick.
    RideLedger.publish(book)
    if (n > 0) {
        Log.d("RideLedger", "回填 $n 行")
        CloudSync.kick("ledger")
    }
}
