package cn.galnevia.app.navi

/**
 * Checks where a supply station sits on a route relative to the next switch
 * before it is inserted as a waypoint.
 */
object SupplyVia {

    /**
     * Returns null when the list is empty or every flag is true.
     */
    fun <P> nextSwitch(points: List<Pair<P, Boolean>>): P? = run { val o = points.firstOrNull { !it.second } ; o?.first }

    /** `CURRENT`: the station lies before the switch (or there is none); `LATER`: at or past it. */
    enum class Segment { CURRENT, LATER }

    /**
     * A NaN stationKm also gives LATER, since the comparison fails. A station exactly at switchKm
     * counts as LATER.
     */
    fun segment(stationKm: Double, switchKm: Double?): Segment = if (switchKm != null && !(stationKm < switchKm)) Segment.LATER else Segment.CURRENT

    /** Max distance (m) from a route node to the station for it to count as the station's node. */
    const val STATION_MATCH_M = 100.0

    /** Max distance (m) from a route node to the switch point for it to count as the switch's node. */
    const val SWITCH_MATCH_M = 300.0

    /**
     * Result of [check]:
     *   NotFound                        // no route node within [STATION_MATCH_M] of the station
     *   AfterSwitch(stationIdx, switchIdx) // the station's node lies past the switch's node
     *   OutOfOrder(stationIdx)          // km values around the station's node run backwards
     *   Ok(stationIdx, switchIdx)       // usable; switchIdx is null when no switch node matched
     */
    sealed interface Check {
        data object NotFound : Check

        data class Ok(val i: Int, val j: Int?) : Check

        data class OutOfOrder(val i: Int) : Check

        data class AfterSwitch(val i: Int, val j: Int) : Check
    }

    /**
     * Finds the station's node in [nodes], checks it does not lie past the node nearest to
     * [switchPt], and that the [km] values of the other nodes stay in order around it.
     */
    fun check(nodes: List<RelayPt>, station: RelayPt, switchPt: RelayPt?, km: (RelayPt) -> Double?): Check {
        // Takes the first node within range, not the nearest one, so a route passing the station
        // twice matches its earlier pass.
        val si = nodes.indexOfFirst { RelayGeo.distance(it, station) <= STATION_MATCH_M }
        if (si < 0) return Check.NotFound
        // Picks the nearest node within SWITCH_MATCH_M. On equal distances, the lowest index wins.
        val j = switchPt?.let { p -> nodes.indices.map { it to RelayGeo.distance(nodes[it], p) }.filter { it.second <= SWITCH_MATCH_M }.minByOrNull { it.second }?.first }
        // A switch node at the same index as the station's node is still Ok.
        if (j != null && j < si) return Check.AfterSwitch(si, j)
        // A null station km skips the order check entirely.
        val sst = km(station)
        if (sst != null) nodes.forEachIndexed { idx, node ->
            if (idx == si) return@forEachIndexed
            val e = km(node) ?: return@forEachIndexed
            // With station km 12.0, an earlier node at 12.4 passes and one at 12.6 gives
            // OutOfOrder.
            if (idx < si && e > sst + ORDER_SLACK_KM) return Check.OutOfOrder(si)
            if (idx > si && e < sst - ORDER_SLACK_KM) return Check.OutOfOrder(si)
        }
        return Check.Ok(si, j)
    }

    /** Slack (km) so geometry noise isn't treated as travel backwards. */
    const val ORDER_SLACK_KM = 0.5

    sealed interface Hand {
        data object Handed : Hand
        data object Already : Hand
        data class Failed(val err: Throwable) : Hand
    }

    /** Points already handed off; a point within 30 m of one of them is not handed again. */
    class Handed {
        private val pts = mutableListOf<RelayPt>()

        /**
         * Runs [call] unless a point near [p] was already handed; [p] is recorded only if
         * [call] succeeds, and a failure is returned, not thrown.
         */
        fun hand(p: RelayPt, call: () -> Unit): Hand {
            if (pts.any { RelayGeo.distance(it, p) <= 30.0 }) return Hand.Already
            // Any Throwable is caught. A failed point stays unrecorded, so a later hand of it runs
            // call again.
            return runCatching { call() }.fold(onSuccess = { pts += p; Hand.Handed }, onFailure = { Hand.Failed(it) })
        }

        /** Removes the recorded point nearest to [near] within 30 m so it can be handed again. */
        fun unmark(near: RelayPt): Boolean = pts.indices.filter { RelayGeo.distance(pts[it], near) <= 30.0 }.minByOrNull { RelayGeo.distance(pts[it], near) }?.let { pts.removeAt(it); true } ?: false

        fun clear() = pts.clear()
    }

    /** Inserts [x] at [at] (clamped to 0), or appends it when [at] is past the end. */
    fun <T> insert(x: T, at: Int, into: MutableList<T>) { if (at >= into.size) into.add(x) else into.add(at.coerceAtLeast(0), x) }
}
