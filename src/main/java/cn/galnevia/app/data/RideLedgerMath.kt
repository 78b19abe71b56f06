/*
 * Builds ride ledger entries from recorded tracks or navigation captures, and picks and
 * reverse-geocodes the places a ride passed through. entry and navEntry work out start and end
 * times, altitude, ascent and speed fields, then pass the result through apply, which overlays
 * lean and hard acceleration or braking counts from a RideMotion. tombstone turns an entry into a
 * deleted marker. For places, placeSamples chooses coordinates along the track, placeFillDue
 * decides whether a lookup should run, and resolvePlaces queries the resolver one coordinate at a
 * time with a pause between calls.
 */
package cn.galnevia.app.data

import cn.galnevia.app.ui.tracks.NavRideCapture
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.delay

object RideLedgerMath {

    const val MIN_DISTANCE_M = 100

    // 四舍五入，.5 远离零
    private fun roundAway(x: Double): Int =
        (if (x >= 0.0) floor(x + 0.5) else -floor(-x + 0.5)).toInt()

    /**
     * Reads the hour in the given time zone, so night runs from 20:00 through 04:59; 23:30 gives
     * true and 05:00 gives false.
     */
    fun isNight(atMs: Long, tz: TimeZone = TimeZone.getDefault()): Boolean {
        val c = Calendar.getInstance(tz).apply { timeInMillis = atMs }
        val h = c.get(Calendar.HOUR_OF_DAY)
        return h >= 20 || h < 5
    }

    /**
     * Drops NaN and infinite altitudes and returns null when none remain; rounding is half away
     * from zero, so 12.5 gives 13 and -12.5 gives -13.
     */
    fun maxAltM(pts: List<TrackPoint>): Int? {
        val alts = pts.mapNotNull { p ->
            p.alt.takeIf { a -> !a.isNaN() && !a.isInfinite() }
        }
        return alts.maxOrNull()?.let { roundAway(it) }
    }

    /**
     * Needs at least three points; with fewer it returns null, which apply treats as leaving the
     * entry unchanged.
     */
    fun motion(pts: List<TrackPoint>, hardG: Double): RideMotion? =
        if (pts.size > 2) RideMotion.of(RideStats.compute(pts, hardG)) else null

    /**
     * Lean angles are replaced only when the motion has lean data, while the hard acceleration and
     * hard braking counts are always overwritten.
     */
    fun apply(m: RideMotion?, e: RideLedgerEntry): RideLedgerEntry {
        if (m == null) return e
        return e.copy(
            leanLeftDeg = if (m.hasLean) m.leftDeg else e.leanLeftDeg,
            leanRightDeg = if (m.hasLean) m.rightDeg else e.leanRightDeg,
            hardAccel = m.hardAccel,
            hardBrake = m.hardBrake,
        )
    }

    fun entry(
        track: RecordedTrack,
        points: List<TrackPoint>,
        source: String,
        owner: String?,
        vehicleId: String?,
        vehicleName: String?,
        photoCount: Int,
        hardG: Double,
        tz: TimeZone,
        nowMs: Long,
    ): RideLedgerEntry {
        // Without points, the start is createdAt minus the duration, with a negative duration
        // clamped to 0; createdAt 1_000_000 and durationS 60 give 940_000.
        val startedAt = points.firstOrNull()?.t
            ?: (track.createdAt - max(0, track.durationS) * 1000L)
        val endedAt = points.lastOrNull()?.t ?: track.createdAt
        // endedAt is clamped so it is never before startedAt, and both id and trackId are
        // lowercased.
        val base = RideLedgerEntry(
            id = track.id.lowercase(),
            owner = owner,
            startedAt = startedAt,
            endedAt = max(endedAt, startedAt),
            tz = tz.id,
            source = source,
            distanceM = track.distanceM,
            durationS = track.durationS,
            // 有轨迹点时需至少一个有效海拔才记爬升；无轨迹点时仅在记录值为正时沿用
            ascentM = track.ascentM.takeIf {
                if (points.isEmpty()) it > 0
                else points.any { p -> !p.alt.isNaN() && !p.alt.isInfinite() }
            },
            maxAltM = maxAltM(points),
            maxSpeedKmh = track.maxSpeedKmh.takeIf { it > 0 },
            night = isNight(track.createdAt, tz),
            photoCount = photoCount,
            updatedAt = nowMs,
            vehicleId = vehicleId,
            vehicleName = vehicleName,
            trackId = track.id.lowercase(),
        )
        // Motion is applied last, so its lean and hard-event values override the base fields.
        return apply(motion(points, hardG), base)
    }

    fun navEntry(
        id: String,
        ride: NavRideCapture?,
        engineDistanceM: Int,
        elapsedS: Int,
        endMs: Long,
        owner: String?,
        vehicleId: String?,
        vehicleName: String?,
        tz: TimeZone,
        nowMs: Long,
    ): RideLedgerEntry {
        // Here night is judged from the end time, while entry uses track.createdAt.
        val night = isNight(endMs, tz)
        if (ride != null && ride.hasRideData) {
            val start = ride.startMs
            // Without points, the end falls back to the start plus the captured duration.
            val end = ride.points.lastOrNull()?.t ?: (ride.startMs + ride.durationS * 1000L)
            val base = RideLedgerEntry(
                id = id,
                owner = owner,
                startedAt = start,
                endedAt = max(end, start),
                tz = tz.id,
                source = "nav",
                distanceM = ride.distanceM,
                durationS = ride.durationS,
                ascentM = ride.ascentM.takeIf { ride.points.any { p -> !p.alt.isNaN() && !p.alt.isInfinite() } },
                maxAltM = maxAltM(ride.points),
                maxSpeedKmh = ride.maxSpeedKmh.takeIf { it > 0 },
                night = night,
                updatedAt = nowMs,
                vehicleId = vehicleId,
                vehicleName = vehicleName,
            )
            // Uses the motion already held by the capture instead of recomputing it from points.
            return apply(ride.motion, base)
        }
        // Without ride data, the entry uses the engine distance and the elapsed time, both clamped
        // to 0, and is marked "engine"; endMs 10_000_000 with elapsedS 120 gives a start of
        // 9_880_000.
        val dur = max(0, elapsedS)
        return RideLedgerEntry(
            id = id,
            owner = owner,
            startedAt = endMs - dur * 1000L,
            endedAt = endMs,
            tz = tz.id,
            source = "nav",
            distanceM = max(0, engineDistanceM),
            durationS = dur,
            night = night,
            distanceSrc = "engine",
            updatedAt = nowMs,
            vehicleId = vehicleId,
            vehicleName = vehicleName,
        )
    }

    /**
     * Keeps identity, times, zone, source, distance and duration, leaves every other field at its
     * default, and stamps updatedAt with the deletion time so the merge picks it over older
     * copies.
     */
    fun tombstone(e: RideLedgerEntry, atMs: Long): RideLedgerEntry =
        RideLedgerEntry(
            id = e.id,
            owner = e.owner,
            startedAt = e.startedAt,
            endedAt = e.endedAt,
            tz = e.tz,
            source = e.source,
            distanceM = e.distanceM,
            durationS = e.durationS,
            updatedAt = atMs,
            deleted = true,
        )

    // ──────────── 反查地点 ────────────

    /** 每隔约 25 km 采一个中间采样点，最多 10 个（含两端），用于路过省市全集 */
    const val PLACE_STEP_M = 25_000.0
    /**
     * This count includes both endpoints, which leaves room for at most eight middle samples.
     */
    const val MAX_PLACE_POINTS = 10

    /** 距离 haversine（米） */
    fun haversineM(a: TrackPoint, b: TrackPoint): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = kotlin.math.sin(dLat / 2) * kotlin.math.sin(dLat / 2) +
            kotlin.math.cos(Math.toRadians(a.lat)) * kotlin.math.cos(Math.toRadians(b.lat)) *
            kotlin.math.sin(dLon / 2) * kotlin.math.sin(dLon / 2)
        // min keeps rounding error from pushing the asin argument above 1.
        return 2 * r * asin(min(1.0, sqrt(h)))
    }

    /**
     * 从轨迹点中选出用于反查的坐标点列表：两端 + 每 ~25 km 一个中间点，
     * 超过 [MAX_PLACE_POINTS] 时均匀再稀疏。
     */
    fun placeSamples(pts: List<TrackPoint>): List<Pair<Double, Double>> {
        // Points with NaN or infinite coordinates are skipped; a single valid point is returned on
        // its own.
        val filtered = pts.filter { !it.lat.isNaN() && !it.lon.isNaN() && !it.lat.isInfinite() && !it.lon.isInfinite() }
        if (filtered.isEmpty()) return emptyList()
        if (filtered.size == 1) return listOf(filtered[0].lat to filtered[0].lon)

        // 累积距离
        val cum = DoubleArray(filtered.size)
        for (i in 1 until filtered.size) cum[i] = cum[i - 1] + haversineM(filtered[i - 1], filtered[i])
        // Targets fall every 25 km strictly below the total, so a 60 km ride gives 25 and 50 km;
        // when there are more than eight targets, they are replaced by eight even fractions, so
        // 300 km gives 300·k/9, about 33.3 to 266.7 km.
        val total = cum.last()

        // 中间采样目标距离：25 km, 50 km, ...
        val targets = generateSequence(PLACE_STEP_M) { it + PLACE_STEP_M }
            .takeWhile { it < total }
            .toList()

        // 最多 (MAX-2) 个中间点，超出则等间距重采
        val mids = if (targets.size <= MAX_PLACE_POINTS - 2) targets
        else (1..MAX_PLACE_POINTS - 2).map { total * it / (MAX_PLACE_POINTS - 1) }

        val out = ArrayList<Pair<Double, Double>>(mids.size + 2)
        out.add(filtered[0].lat to filtered[0].lon)
        var idx = 0
        for (t in mids) {
            // Because the targets ascend, idx only moves forward and stops at the first point
            // whose running distance reaches the target, capped at the last point; sparse tracks
            // can repeat a point.
            while (idx < filtered.size - 1 && cum[idx] < t) idx++
            out.add(filtered[idx].lat to filtered[idx].lon)
        }
        out.add(filtered.last().lat to filtered.last().lon)
        return out
    }

    /**
     * 是否需要（重试）反查经过省市。已填过或记过"无结果"（-1）→ 不重试；
     * 记录过 retry 且已过 [PLACES_RETRY_MS] → 重试。
     */
    const val PLACES_NO_RETRY = -1L
    /**
     * Seven days in milliseconds.
     */
    const val PLACES_RETRY_MS = 7L * 24 * 60 * 60 * 1000L

    /**
     * Any province or city already filled stops the lookup, never tried means due, and the -1
     * marker means never again; otherwise the lookup is due seven days after the last try, or when
     * the recorded try lies later than now.
     */
    fun placeFillDue(e: RideLedgerEntry, now: Long): Boolean {
        if (e.provinces != null || e.cities != null) return false
        val t = e.placesTriedAt
        if (t == null) return true
        if (t == PLACES_NO_RETRY) return false
        return t > now || (now - t) >= PLACES_RETRY_MS
    }

    /**
     * 逐点调用 [resolver] 收集经过的省/市全集，点间隔 [spacingMs] 降速，去重 trim。
     */
    suspend fun resolvePlaces(
        coords: List<Pair<Double, Double>>,
        resolver: RidePlaceResolver,
        spacingMs: Long,
    ): Pair<List<String>, List<String>> {
        val provinces = ArrayList<String>()
        val cities = ArrayList<String>()
        coords.forEachIndexed { i, (lat, lon) ->
            if (i > 0 && spacingMs > 0) delay(spacingMs)
            // A null result skips the point without retrying it.
            val pl = resolver.place(lat, lon) ?: return@forEachIndexed
            val p = pl.province.trim()
            val c = pl.city.trim()
            // Blank names are dropped, and names stay in the order they were first seen.
            if (p.isNotEmpty() && p !in provinces) provinces += p
            if (c.isNotEmpty() && c !in cities) cities += c
        }
        return provinces to cities
    }
}
