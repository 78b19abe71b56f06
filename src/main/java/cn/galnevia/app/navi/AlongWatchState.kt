/*
 * Tracks one trip's refuel-reminder state as position fixes arrive. step projects each fix near
 * the last on-route distance and always records it in lastFix. It advances lastAlongM only when
 * the fix is on route, then returns text for at most one gap: the first in list order that is due
 * and not yet said. said starts from preSaid, while fired records only what this instance
 * announced. projectKm and projectKmAhead answer queries without changing state.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AlongFuel
import cn.galnevia.app.data.AlongGap
import cn.galnevia.app.data.AlongRequest
import cn.galnevia.app.data.AlongStation

/**
 * 沿途加油提醒状态:航迹 + 加油缺口 + 已说 key + 站点 km。
 * @param preSaid 预先视为已说的 key,对应缺口不再提醒。
 */
class AlongWatchState(
    private val track: AlongTrack,
    private val gaps: List<AlongGap>,
    val charge: Boolean,
    preSaid: Set<String> = emptySet(),
    stationsKm: List<Double> = emptyList(),
    stations: List<AlongStation> = emptyList(),
) {
    /**
     * Null until the first on-route fix; it is the near hint for step and the start distance for
     * projectKmAhead.
     */
    private var lastAlongM: Double? = null
    var lastFix: AlongFix? = null
        private set
    /**
     * A new set, so marking keys said never alters the caller's preSaid.
     */
    private val said = HashSet(preSaid)
    /** 已触发的 key(按触发顺序) */
    val fired = ArrayList<String>()
    /** 站点 km(升序) */
    val stationsKm: List<Double> = stationsKm.sorted()
    /** 加油站点,按 km 升序。 */
    val stations: List<AlongStation> = stations.sortedBy { it.km }

    /** 最近一次在线(离路线不超过 2km)定位的沿途 km。 */
    val lastOnRouteKm: Double? get() = lastAlongM?.let { it / 1000.0 }

    /** 全局投影到路线的 km;离路线超过 2km 返回 null。 */
    fun projectKm(lat: Double, lon: Double): Double? {
        val p = track.project(lat, lon)
        return if (p != null && p.second <= AlongGapReminder.OFF_ROUTE_M) p.first / 1000.0 else null
    }

    /** 以上次沿途里程为起点向前投影的 km;离路线超过 2km 返回 null。 */
    fun projectKmAhead(lat: Double, lon: Double): Double? {
        // Before any on-route fix the forward search starts at distance 0.
        val p = track.projectAhead(lat, lon, lastAlongM ?: 0.0) ?: return null
        return if (p.second <= AlongGapReminder.OFF_ROUTE_M) p.first / 1000.0 else null
    }

    /** 喂入定位,返回到期的缺口提醒文案;离路线超过 2km 时不更新沿途里程。 */
    fun step(lat: Double, lon: Double): String? {
        val p = track.project(lat, lon, lastAlongM) // 以上次沿途里程就近投影
        // Set even for off-route fixes, so lastFix can show how far from the route the user is
        // while lastAlongM stays put.
        lastFix = p?.let { AlongFix(it.first / 1000.0, it.second) }
        if (p == null || p.second > AlongGapReminder.OFF_ROUTE_M) return null     // 偏线不推,等回线再说
        lastAlongM = p.first
        if (gaps.isEmpty()) return null
        val km = p.first / 1000.0
        // Returning on the first due gap means several gaps due at once are announced on
        // successive calls.
        for (g in gaps) {
            val k = AlongGapReminder.key(g)
            val gk = g.gapKm ?: continue                       // 无 gapKm 的缺口不提醒
            if (k in said) continue
            if (AlongGapReminder.due(km, g)) {
                said += k; fired += k
                return AlongGapReminder.text(gk, g.lastStation, km, charge)
            }
        }
        return null
    }

    companion object {
        /**
         * 由 legs 建立;航迹建不出时返回 null。
         */
        fun of(
            legs: List<AlongRequest.Leg>,
            supply: AlongFuel?,
            charge: Boolean,
            preSaid: Set<String> = emptySet(),
        ): AlongWatchState? {
            val track = AlongTrack.build(legs) ?: return null
            // Only gaps with both fromKm and gapKm survive.
            val gaps = supply?.gaps.orEmpty().filter { it.fromKm != null && it.gapKm != null }
            val stations = supply?.stations.orEmpty()
            return AlongWatchState(
                track, gaps, charge, preSaid,
                stationsKm = stations.map { it.km.toDouble() },
                stations = stations,
            )
        }
    }
}
