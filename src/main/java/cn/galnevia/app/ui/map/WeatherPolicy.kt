package cn.galnevia.app.ui.map

import cn.galnevia.app.data.TrackMath

/**
 * 天气刷新触发逻辑
 */
object WeatherPolicy {
    const val REFRESH_MS = 30 * 60_000L   // 同点刷新 TTL
    const val MOVE_M = 10_000.0           // 位移刷新阈值
    const val RETRY_MS = 5 * 60_000L      // 失败后冷却
    const val KEEP_MS = 60 * 60_000L      // 展示保留 TTL
    const val KEEP_M = 20_000.0           // 展示保留距离

    /** 是否该刷新本格: 失败冷却期内或离线时不刷新; 否则 TTL 过期或水平位移 >= 10km 时刷新。
     *  位移由 TrackMath.haversine(okLat, okLon, lat, lon) 计算。 */
    fun due(nowMs: Long, failedAtMs: Long?, online: Boolean, okAtMs: Long?,
            okLat: Double, okLon: Double, lat: Double, lon: Double): Boolean {
        // The failure cooldown wins over everything: within 5 minutes of a failure nothing
        // refreshes, even if no fetch has ever succeeded.
        if (failedAtMs != null && nowMs - failedAtMs < RETRY_MS) return false
        if (!online) return false
        // No successful fetch yet, so refresh as soon as we are online.
        if (okAtMs == null) return true
        val ttlExpired = nowMs - okAtMs >= REFRESH_MS
        val moved = TrackMath.haversine(okLat, okLon, lat, lon) >= MOVE_M
        return ttlExpired || moved
    }

    /**
     * show-only 保留: 离上次展示点水平位移超 20km 或快照过 1h → 过期。
     */
    fun stale(nowMs: Long, shownAtMs: Long, shownLat: Double, shownLon: Double, lat: Double, lon: Double): Boolean =
        nowMs - shownAtMs > KEEP_MS || TrackMath.haversine(shownLat, shownLon, lat, lon) > KEEP_M

    /** 坐标粗化: round(v*1000)/1000。 */
    fun coarse(v: Double): Double = Math.round(v * 1000.0) / 1000.0
}
