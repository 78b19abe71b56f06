package cn.galnevia.app.data

/** Caches [RideStats] for a track so repeated requests for the same points don't re-derive the whole ride.
 *  A track is identified by its point count and first / last timestamps. */
object RideMotionReplay {
    /**
     * g is part of the key, so a change in rideHardAccelG recomputes the stats even for the same
     * track.
     */
    private data class Key(val n: Int, val t0: Long, val t1: Long, val g: Double)
    private var key: Key? = null
    /**
     * Holds a single entry, so only the most recent track is cached.
     */
    private var value = RideStats()
    /** Returns pinned stats when the track matches the pinned one, else the cached stats for the same track and
     *  hard-acceleration threshold, else computes them afresh. */
    @Synchronized
    fun stats(pts: List<TrackPoint>): RideStats {
        // Checked before the threshold is read, so pinned stats survive a threshold change. Only
        // one track is pinned at a time.
        pinned?.let { (triple, stats) ->
            if (triple == Triple(pts.size, pts.firstOrNull()?.t ?: 0L, pts.lastOrNull()?.t ?: 0L)) return stats
        }
        val g = RemoteConfig.rideHardAccelG
        val k = Key(pts.size, pts.firstOrNull()?.t ?: 0L, pts.lastOrNull()?.t ?: 0L, g)
        if (k == key) return value
        // Runs under the lock, so concurrent callers wait for the computation to finish.
        return RideStats.compute(pts, g).also { value = it; key = k }
    }
    /** Pins [s] as the stats for this track, regardless of the threshold in use. */
    @Synchronized
    fun pin(pts: List<TrackPoint>, s: RideStats) {
        pinned = Triple(pts.size, pts.firstOrNull()?.t ?: 0L, pts.lastOrNull()?.t ?: 0L) to s
    }
    private var pinned: Pair<Triple<Int, Long, Long>, RideStats>? = null
}
