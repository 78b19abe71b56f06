/*
 * Turns ride ledger entries into a summary for one day, week, month or year. Days travel as
 * yyyymmdd integers, so comparisons, ranges and map keys are plain Ints. compute resolves the
 * period with range, dates each entry in its own readable time zone or the fallback, then derives
 * totals, maxima, bars, newly seen places and a top vehicle.
 */
package cn.galnevia.app.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

object RideReport {
    /**
     * Packs a date so that 2024-03-05 becomes 20240305 and numeric order matches calendar order;
     * date splits it back apart.
     */
    private fun key(d: LocalDate): Int = d.year * 10000 + d.monthValue * 100 + d.dayOfMonth
    private fun date(k: Int): LocalDate = LocalDate.of(k / 10000, (k / 100) % 100, k % 100)

    fun dayKey(ms: Long, zone: ZoneId): Int =
        key(Instant.ofEpochMilli(ms).atZone(zone).toLocalDate())

    /**
     * Null, empty or rejected names give null; SHORT_IDS also resolves short aliases.
     */
    fun zoneOf(tz: String?): ZoneId? =
        if (tz.isNullOrEmpty()) null else runCatching { ZoneId.of(tz, ZoneId.SHORT_IDS) }.getOrNull()

    fun dayKey(e: RideLedgerEntry, fallback: ZoneId): Int = dayKey(e.startedAt, zoneOf(e.tz) ?: fallback)

    fun addDays(k: Int, n: Int): Int = key(date(k).plusDays(n.toLong()))
    fun daysBetween(a: Int, b: Int): Int =
        ChronoUnit.DAYS.between(date(a), date(b)).toInt()

    fun range(kind: RideReportKind, anchorDay: Int): Pair<Int, Int> {
        val d = date(anchorDay)
        return when (kind) {
            RideReportKind.DAY -> anchorDay to anchorDay
            RideReportKind.WEEK -> {
                // Weeks run Monday to Sunday: anchor 20240306, a Wednesday, gives 20240304 to
                // 20240310.
                val mon = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                key(mon) to key(mon.plusDays(6))
            }
            RideReportKind.MONTH -> key(d.withDayOfMonth(1)) to key(d.withDayOfMonth(d.lengthOfMonth()))
            RideReportKind.YEAR -> (d.year * 10000 + 101) to (d.year * 10000 + 1231)
        }
    }

    /**
     * The current day in zone serves as both anchor and today.
     */
    fun compute(all: List<RideLedgerEntry>, kind: RideReportKind, nowMs: Long, zone: ZoneId): RideReportSummary {
        val today = dayKey(nowMs, zone)
        return compute(all, kind, today, today, zone)
    }

    fun compute(
        all: List<RideLedgerEntry>,
        kind: RideReportKind,
        anchorDay: Int,
        todayDay: Int,
        zone: ZoneId,
    ): RideReportSummary {
        // Deleted entries are dropped first, so they affect no total, earliestDay or earlier
        // places.
        val live = all.filter { !it.isDeleted }
        val withDay = live.map { it to dayKey(it, zone) }
        val (lo, hi) = range(kind, anchorDay)
        // Start time then id fixes the order of rideIds and which vehicle name is kept below.
        val inRange = withDay.filter { it.second in lo..hi }.sortedWith(compareBy({ it.first.startedAt }, { it.first.id }))
        val before = withDay.filter { it.second < lo }
        // Taken over all live entries, not just the period; null when there are none.
        val earliestDay = withDay.minOfOrNull { it.second }

        val rides = inRange.size
        val dists = inRange.mapNotNull { it.first.ascentM }
        // Negating distance makes the minimum the longest ride; ties go to the earlier start, then
        // the smaller id.
        val longest = inRange.minWithOrNull(compareBy({ -it.first.distanceM.toLong() }, { it.first.startedAt }, { it.first.id }))

        // distance per day in range, for bars and the top day
        val dayDist = mutableMapOf<Int, Long>()
        inRange.forEach { (e, d) -> dayDist[d] = (dayDist[d] ?: 0L) + e.distanceM }
        val topDay = dayDist.entries.minWithOrNull(compareBy({ -it.value }, { it.key }))
        // Counts days from the later of lo and earliestDay to the earlier of hi and todayDay,
        // inclusive. Earliest 20240310 in a March period with today 20240312 gives 3; an empty
        // span gives null.
        val consecutive: Int? = earliestDay?.let { e ->
            val s = maxOf(lo, e); val en = minOf(hi, todayDay)
            if (s <= en) daysBetween(s, en) + 1 else null
        }

        // bars
        val bars = when (kind) {
            RideReportKind.YEAR -> {
                val y = lo / 10000
                (1..12).map { m ->
                    val ym = y * 100 + m
                    val d = inRange.filter { it.second / 100 == ym }.sumOf { it.first.distanceM.toLong() }
                    // A day key divided by 100 is yyyymm, so 20240305 falls in bar 202403; the
                    // flag marks months before the first recorded month.
                    RideReportBar(ym, d, earliestDay != null && ym < earliestDay / 100)
                }
            }
            else -> {
                val out = ArrayList<RideReportBar>()
                var k = lo
                while (k <= hi) {
                    val d = dayDist[k] ?: 0L
                    // Days without rides still get a zero bar.
                    out += RideReportBar(k, d, earliestDay != null && k < earliestDay)
                    k = addDays(k, 1)
                }
                out
            }
        }

        fun uniq(lists: List<List<String>>) = lists.flatten().filter { it.isNotEmpty() }.distinct()
        val provinces = uniq(inRange.map { it.first.provinces.orEmpty() })
        val cities = uniq(inRange.map { it.first.cities.orEmpty() })
        // In-period places missing from these earlier days are reported as new.
        val preProv = before.flatMap { it.first.provinces.orEmpty() }.toHashSet()
        val preCity = before.flatMap { it.first.cities.orEmpty() }.toHashSet()

        class V(val id: String?) {
            var name: String? = null; var dist = 0L; var rides = 0; var last = 0L
            val days = HashSet<Int>()
        }
        val vmap = LinkedHashMap<String, V>()
        inRange.forEach { (e, d) ->
            val vid = e.vehicleId?.takeIf { it.isNotEmpty() }
            val vname = e.vehicleName?.takeIf { it.isNotEmpty() }
            // Grouped by id, else by name prefixed with "n:" to keep names apart from ids; entries
            // with neither are skipped.
            val k = vid ?: vname?.let { "n:$it" } ?: return@forEach
            val vt = vmap.getOrPut(k) { V(vid) }
            vt.dist += e.distanceM; vt.rides += 1; vt.last = maxOf(vt.last, e.startedAt); vt.days += d
            if (vname != null) vt.name = vname
        }
        // Most distance wins, then most rides, then latest ride, then smallest key.
        val topRide = vmap.entries.minWithOrNull(compareBy({ -it.value.dist }, { -it.value.rides }, { -it.value.last }, { it.key }))
        val topVeh = topRide?.value

        return RideReportSummary(
            kind = kind, startDay = lo, endDay = hi,
            distanceM = inRange.sumOf { it.first.distanceM.toLong() },
            rides = rides,
            days = inRange.map { it.second }.toHashSet().size,
            durationS = inRange.sumOf { it.first.durationS.toLong() },
            ascentM = if (dists.isEmpty()) null else dists.sumOf { it.toLong() },
            maxAltM = inRange.mapNotNull { it.first.maxAltM }.maxOrNull(),
            maxSpeedKmh = inRange.mapNotNull { it.first.maxSpeedKmh }.maxOrNull(),
            leanLeftDeg = inRange.mapNotNull { it.first.leanLeftDeg }.maxOrNull(),
            leanRightDeg = inRange.mapNotNull { it.first.leanRightDeg }.maxOrNull(),
            nightRides = inRange.count { it.first.night == true },
            longestRideId = longest?.first?.id,
            longestRideM = longest?.first?.distanceM,
            farthestDay = topDay?.key, farthestDayM = topDay?.value,
            farthestDayRides = topDay?.let { e -> inRange.count { it.second == e.key } },
            recordSpanDays = consecutive,
            bars = bars,
            provinces = provinces, cities = cities,
            newProvinces = provinces.filter { it !in preProv },
            newCities = cities.filter { it !in preCity },
            topVehicleId = topVeh?.id, topVehicleName = topVeh?.name,
            topVehicleM = topVeh?.dist, topVehicleDays = topVeh?.days?.size,
            earliestDay = earliestDay,
            rideIds = inRange.map { it.first.id },
        )
    }
}
