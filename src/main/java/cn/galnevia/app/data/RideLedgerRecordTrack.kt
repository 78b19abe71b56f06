/*
 * Summarizes a recorded track, with its trip photo count, into a ledger row and may attach a
 * pending replicate route link. The row is inserted and the book published even if the insert
 * fails. A new row then triggers sync and place lookup.
 */
package cn.galnevia.app.data

import java.util.TimeZone

// 录入一条轨迹摘要：写入账本，新行推同步并补地名。
suspend fun recordTrack(
    track: RecordedTrack,
    points: List<TrackPoint>,
    source: String,
    owner: String?,
    veh: Pair<String?, String?>,
    hardGThreshold: Double,
    tz: TimeZone,
) {
    val load = RideLedger.book()
    val photos = TripPhotoStore.count(track.id)
    val appended = RideLedgerMath.entry(
        track, points, source, owner, veh.first, veh.second,
        photos, hardGThreshold, tz, System.currentTimeMillis(),
    )
    // 待接的路线链接：取过即清；时间点落在这一行的时间范围内（结束后 60 秒内也算）才接上。
    val defaultMapping = RideLedger.deferredReplicate
    val entry = if (defaultMapping != null) {
        // Cleared before the time check, so an out-of-window link is dropped rather than held for
        // a later track.
        RideLedger.deferredReplicate = null
        // Example: for a ride from 10:00:00 to 10:30:00, a link stamped 10:30:45 attaches, but one
        // stamped 10:31:30 is 90 s past the end and does not.
        if (defaultMapping.second >= appended.startedAt
            && defaultMapping.second <= appended.endedAt + 60_000L
        ) appended.copy(replicateRouteId = defaultMapping.first) else appended
    } else appended
    val inserted = load.insert(entry)
    RideLedger.publish(load)
    if (!inserted) return
    CloudSync.kick("ledger") // 新行即时推同步
    // Unlike navigation rows, a new track row always gets a place lookup.
    RideLedger.resolvePlaces(entry.id, RideLedgerMath.placeSamples(points))
}
