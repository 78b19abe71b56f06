package cn.galnevia.app.ui.map

import cn.galnevia.app.data.RegeoPlace
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Drives the centred-pin sheet. The map's centre is the pin: the name/area prefill is shown only
 * for the coordinate the reverse search actually resolved for the centre the map is resting on.
 * Every write is guarded by the coordinate key at the moment it was requested, so a late answer
 * for an earlier point is never applied.
 *
 * Pure logic (no Compose, no Baidu calls).
 */
class MapPickResolver {
    /**
     * Starts as Resolving, since no centre has been reported yet.
     */
    var phase: MapPickPhase = MapPickPhase.Resolving
        private set

    /** The last map centre reported to [centerChanged]. */
    var centerLat: Double? = null
        private set
    var centerLon: Double? = null
        private set

    private var key: String? = null
    private var inFlight = false
    private val cache = HashMap<String, RegeoPlace>()

    /**
     * The place genuinely found by the reverse search, paired with where it was asked from.
     * Feeds the [use] fallback when the confirmed coordinate has no cache entry of its own.
     */
    private class Named(val lat: Double, val lon: Double, val place: RegeoPlace)
    private var named: Named? = null

    /** The map started moving: the pinned result no longer applies until the next centre arrives. */
    fun moveStarted() {
        // Clearing this makes a return to the same key fetch again rather than wait on a search
        // the caller may have dropped.
        inFlight = false
        phase = MapPickPhase.Moving
    }

    /** What the caller should do after [centerChanged]. */
    sealed interface Step {
        data object Cached : Step
        data class Fetch(val key: String) : Step
        /** The same centre is already being searched — don't re-ask. */
        data object Wait : Step
    }

    /**
     * The map came to rest at ([lat],[lon]). A cache hit is shown at once; otherwise the caller is
     * told to run the reverse search (keyed, so a late answer for an old centre is discarded by
     * [placeArrived]). Re-asking the same point while it is in flight only updates the centre.
     */
    fun centerChanged(lat: Double, lon: Double): Step {
        val k = MapPickNaming.cacheKey(lat, lon)
        // Compared before key is overwritten below; otherwise every call would look like the same
        // point.
        val sameKey = k == key
        centerLat = lat; centerLon = lon; key = k
        // The centre is still updated above, so use() reads the latest position even while
        // waiting.
        if (sameKey && inFlight) return Step.Wait
        cache[k]?.let {
            inFlight = false
            named = Named(lat, lon, it)
            phase = MapPickPhase.Resolved(MapPickNaming.name(it), MapPickNaming.area(it))
            return Step.Cached
        }
        inFlight = true
        phase = MapPickPhase.Resolving
        return Step.Fetch(k)
    }

    /**
     * A reverse search finished. Out-of-date answers (the pin has since moved) are discarded and
     * return false. A found place is cached and remembered for [use]; the phase becomes resolved
     * either way, with whatever name and area the result gives.
     */
    fun placeArrived(forKey: String, place: RegeoPlace?): Boolean {
        // Answers arriving after moveStarted are discarded too, even for the same key, because
        // the pin is no longer resting there.
        if (forKey != key || phase == MapPickPhase.Moving) return false
        inFlight = false
        if (place != null) {
            cache[forKey] = place
            // key is non-null here, so centerChanged has set both centre fields and the 0.0
            // defaults are never taken.
            named = Named(centerLat ?: 0.0, centerLon ?: 0.0, place)
        }
        // A null place is not cached, so revisiting that key fetches again.
        phase = MapPickPhase.Resolved(MapPickNaming.name(place), MapPickNaming.area(place))
        return true
    }

    /**
     * The coordinate the user confirmed, plus the best name we have for it.
     *
     * [liveLat]/[liveLon] is the map centre read at the moment of Done and wins when both are
     * known; otherwise the last reported centre, then the fallback coordinate, is used. The name
     * only comes from a resolution for that coordinate (within [NEAR_M]), so a name that belongs
     * to an earlier point can never stick to a different confirmed coordinate.
     */
    data class Pick(val lat: Double, val lon: Double, val name: String)

    fun use(liveLat: Double?, liveLon: Double?, fallbackLat: Double, fallbackLon: Double): Pick {
        val lat: Double
        val lon: Double
        if (liveLat != null && liveLon != null) {
            lat = liveLat
            lon = liveLon
        } else {
            lat = centerLat ?: fallbackLat
            lon = centerLon ?: fallbackLon
        }
        /**
         * The exact key wins; the remembered place is used only within NEAR_M, so a name never
         * moves to a distant pick.
         */
        val place = cache[MapPickNaming.cacheKey(lat, lon)] ?: named?.takeIf {
            metersBetween(lat, lon, it.lat, it.lon) <= NEAR_M
        }?.place
        return Pick(lat, lon, MapPickNaming.displayName(place))
    }

    companion object {
        /** A resolution counts as "for this coordinate" only within this radius of the pinned point. */
        const val NEAR_M = 15.0

        /** Local-plane distance in metres. */
        fun metersBetween(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
            // Metres per degree of latitude: 0.0001° ≈ 11.1 m. Longitude shrinks by cos(mean
            // latitude); at 39.9° that is 0.767, so 0.0001° ≈ 8.5 m.
            val per = 111_320.0
            val dy = (aLat - bLat) * per
            val dx = (aLon - bLon) * per * cos(Math.toRadians((aLat + bLat) / 2))
            return sqrt(dx * dx + dy * dy)
        }
    }
}
