/*
 * Builds one ledger row from a navigation session, with a fresh random UUID as its id and the
 * optional replicate route copied in. The row is inserted and the book published whether or not
 * the insert succeeded. Sync and place lookup follow only a new row.
 */
package cn.galnevia.app.data

import cn.galnevia.app.ui.tracks.NavRideCapture
import java.util.TimeZone
import java.util.UUID

// 记一次导航骑行：带上套跑的路线写入账本；新行推同步，有骑行数据时再补地名。
suspend fun recordNavigation(
    ride: NavRideCapture?,
    engineDistanceM: Int,
    elapsedS: Int,
    endMs: Long,
    owner: String?,
    veh: Pair<String?, String?>,
    tz: TimeZone,
    replicateRouteId: String? = null,
) {
    val load = RideLedger.book()
    val entry = RideLedgerMath.navEntry(
        UUID.randomUUID().toString(), ride, engineDistanceM, elapsedS, endMs,
        owner, veh.first, veh.second, tz, System.currentTimeMillis(),
    ).copy(replicateRouteId = replicateRouteId)
    val inserted = load.insert(entry)
    RideLedger.publish(load)
    // A rejected insert ends here, after publishing, with no sync kick and no place lookup.
    if (!inserted) return
    CloudSync.kick("ledger") // 新行即时推同步
    // ride may be null; places are sampled from its points only when it carries ride data.
    if (ride != null && ride.hasRideData) {
        RideLedger.resolvePlaces(entry.id, RideLedgerMath.placeSamples(ride.points))
    }
}
