/*
 * Looks up place names for one ride's coordinates, stores them in the ledger book and publishes
 * it, and lets the chain's closing call trigger a cloud sync.
 */
package cn.galnevia.app.data

import kotlinx.coroutines.sync.withLock

// 在 placeMutex 下按坐标串行解析起终点地名，解锁后写回 id 对应的记录并发布；
// 两端都没解析出来时，境外或要求标记的记录只标为已尝试。
// 无论成败，链上收尾的那次(placeChain.end(gen))在有改动时才 kick 云同步。
internal suspend fun resolvePlacesAction(
    id: String, abroad: Boolean, markTried: Boolean, gen: Int, coords: List<Pair<Double, Double>>,
) {
    try {
        val (s, e) = RideLedger.placeMutex.withLock {
            RideLedgerMath.resolvePlaces(coords, RideLedger.resolver, RideLedger.PLACE_SPACING_MS)
        }
        val b = RideLedger.book()
        when {
            b.applyPlaces(id, s, e) -> {
                RideLedger.placeDirty = true
                RideLedger.publish(b)
            }
            s.isEmpty() && e.isEmpty() && (abroad || markTried) -> {
                if (b.markPlacesTried(id, abroad)) { RideLedger.placeDirty = true; RideLedger.publish(b) }
            }
        }
    } finally {
        // This runs in finally, so a failed lookup still ends its chain. The flag is reset before
        // kicking, so the same changes are not kicked a second time.
        if (RideLedger.placeChain.end(gen) && RideLedger.placeDirty) {
            RideLedger.placeDirty = false
            CloudSync.kick("ledger")
        }
    }
}
