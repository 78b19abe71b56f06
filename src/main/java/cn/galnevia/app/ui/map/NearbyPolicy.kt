/*
 * Decides when the nearby search runs again, with a 10 km haversine threshold for moving and a
 * one-minute cooldown after empty results.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.data.TrackMath

object NearbyPolicy {
    /** 达到这个距离才算换了地方 */
    const val MOVE_M = 10_000.0

    /** 空结果的重试间隔 */
    const val EMPTY_COOLDOWN_MS = 60_000L

    /** 两点相距达到 MOVE_M 即算换了地方 */
    fun moved(atLat: Double, atLon: Double, lat: Double, lon: Double): Boolean =
        TrackMath.haversine(atLat, atLon, lat, lon) >= MOVE_M

    /** 失败时只有换了地方才丢弃旧结果 */
    fun dropOnFailure(movedAway: Boolean): Boolean = movedAway

    /** 重搜判定:换地方立刻;同地方:有结果不搜、没结果走冷却 */
    fun due(moved: Boolean, hasItems: Boolean, emptyAtMs: Long, nowMs: Long): Boolean =
        when {
            moved -> true
            // Same place with items means no search; e.g. empty at 10,000 ms and now 65,000 ms
            // gives 55,000 < 60,000, so not yet.
            hasItems -> false
            else -> emptyAtMs == 0L || nowMs - emptyAtMs >= EMPTY_COOLDOWN_MS
        }
}
