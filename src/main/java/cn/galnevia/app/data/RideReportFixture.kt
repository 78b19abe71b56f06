/*
 * Builds a fixed set of sample ride ledger entries, dated relative to the report clock, and writes
 * them to or removes them from RideLedger. inject first calls clear, then builds entries under a
 * fresh batch tag and inserts them in one batch. clear finds earlier sample rows only by their id
 * prefix. entries turns each ride template into a dated entry and drops any ride that would fall
 * after today; the optional west set adds five long rides from the past week.
 */
package cn.galnevia.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.roundToInt

object RideReportFixture {
    const val ID_PREFIX = "rrfx-"

    /**
     * Any entry whose id starts with this prefix counts as a sample row, so clear deletes it.
     */
    fun isFixture(e: RideLedgerEntry): Boolean = e.id.startsWith(ID_PREFIX)

    suspend fun inject(west: Boolean = false, linkTrack: String? = null): Int {
        // Clearing first leaves a single sample set after each call, and the new batch tag keeps
        // the new ids apart from any earlier set.
        clear()
        // The first six characters of a UUID string are hex digits, so the tag holds no dash.
        val batch = UUID.randomUUID().toString().take(6).lowercase()
        // Ride dates come from RideReportClock, while updatedAt defaults to the system clock
        // through stampMs.
        val nowMs = RideReportClock.nowMs()
        val zone = ZoneId.systemDefault()
        val entries = entries(
            nowMs = nowMs,
            zone = zone,
            owner = ProfileStore.accountId,
            batch = batch,
            linkTrack = linkTrack,
            west = west,
        )
        return RideLedger.insertBatch(entries)
    }

    suspend fun clear(): Int {
        // Rows already marked deleted are skipped, so the returned count covers only rows that
        // were still live.
        val ids = RideLedger.allRows()
            .asSequence()
            .filter(::isFixture)
            .filter { !it.isDeleted }
            .map { it.id }
            .toList()
        return RideLedger.deleteBatch(ids)
    }

    fun entries(
        nowMs: Long,
        zone: ZoneId,
        owner: String?,
        batch: String,
        linkTrack: String? = null,
        west: Boolean = false,
        stampMs: Long = System.currentTimeMillis(),
    ): List<RideLedgerEntry> {
        // The anchors below are all firsts of months. For a today in March, lastMonth is February
        // 1, twoMonthsAgo is January 1 and lastYear is December 1 of the year before.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val thisMonth = today.withDayOfMonth(1)
        val lastMonth = thisMonth.minusMonths(1)
        val twoMonthsAgo = thisMonth.minusMonths(2)
        val lastYear = LocalDate.of(today.year - 1, 12, 1)
        val thisYear = LocalDate.of(today.year, 1, 1)
        val zjProv = listOf("浙江省")
        val zjCity = listOf("杭州市")

        // Offsets can leave the anchor's month. thisMonth with offset -1 is the last day of the
        // previous month, thisMonth with offset 2 is the 3rd and is dropped while today is
        // earlier, and thisYear with offset 1 is January 2.
        val rides = mutableListOf(
            R(today, 0, 7, 48, 137, 47.3, ascent = 820, alt = 1120, speed = 78, lean = 32 to 35, prov = zjProv, city = zjCity, photos = 3, link = true),
            R(today, 0, 10, 50, 192, 66.9, ascent = 980, alt = 1396, speed = 92, lean = 36 to 41, prov = zjProv, city = listOf("杭州市", "湖州市"), photos = 5),
            R(today, 0, 15, 20, 92, 28.4, nav = true),
            R(today, -2, 14, 0, 150, 58.2, ascent = 610, alt = 540, speed = 74, lean = 28 to 31, prov = zjProv, city = zjCity),
            R(today, -4, 20, 40, 85, 38.4, ascent = 120, alt = 80, speed = 66, lean = 22 to 25, night = true, veh = 1, prov = zjProv, city = zjCity),
            R(thisMonth, 2, 9, 10, 210, 112.6, ascent = 1640, alt = 1210, speed = 85, lean = 30 to 33, veh = 1, prov = listOf("安徽省"), city = listOf("宣城市")),
            R(thisMonth, 0, 9, 0, 70, 22.5, prov = zjProv, city = zjCity),
            R(thisMonth, -1, 16, 0, 50, 18.2, prov = zjProv, city = zjCity),
            R(lastMonth, 4, 9, 30, 95, 32.1, ascent = 300, alt = 260, speed = 70, lean = 26 to 29, prov = zjProv, city = zjCity),
            R(lastMonth, 19, 13, 0, 160, 54.0, ascent = 520, alt = 610, speed = 76, veh = 1, prov = zjProv, city = listOf("绍兴市")),
            R(twoMonthsAgo, 11, 7, 30, 425, 187.2, ascent = 2450, alt = 1580, speed = 95, lean = 38 to 40, prov = listOf("浙江省", "江西省"), city = listOf("衢州市", "上饶市")),
            R(lastYear, 27, 10, 0, 140, 61.5, ascent = 450, alt = 380, speed = 80, lean = 30 to 32, prov = zjProv, city = zjCity),
            R(lastYear, 29, 21, 10, 80, 25.3, night = true, veh = 1, prov = zjProv, city = zjCity),
            R(thisYear, 1, 10, 0, 120, 40.0, prov = zjProv, city = zjCity),
        )
        if (west) {
            rides += listOf(
                R(today, -1, 7, 0, 420, 286.4, ascent = 3260, alt = 4718, speed = 88, lean = 31 to 34, prov = listOf("四川省", "西藏自治区"), city = listOf("甘孜藏族自治州", "昌都市")),
                R(today, -3, 8, 30, 360, 241.0, ascent = 1880, alt = 5248, speed = 84, prov = listOf("西藏自治区", "新疆维吾尔自治区"), city = listOf("阿里地区", "和田地区")),
                R(today, -5, 9, 0, 300, 198.6, ascent = 960, alt = 1630, speed = 96, prov = listOf("内蒙古自治区", "宁夏回族自治区"), city = listOf("阿拉善盟", "银川市")),
                R(today, -6, 9, 0, 280, 176.3, ascent = 2210, alt = 3460, prov = listOf("四川省", "云南省"), city = listOf("阿坝藏族羌族自治州", "迪庆藏族自治州", "西双版纳傣族自治州")),
                R(today, -7, 10, 0, 200, 120.5, prov = listOf("广西壮族自治区", "香港特别行政区"), city = listOf("百色市", "香港特别行政区")),
            )
        }

        // Sequence number counts only the rides that are kept (not in the future).
        var seq = 0
        return rides.mapNotNull { r ->
            val d = r.base.plusDays(r.offset.toLong())
            // The sequence counter only advances for kept rides, so suffixes stay contiguous.
            if (d.isAfter(today)) return@mapNotNull null
            val startMs = d.atTime(r.h, r.mi).atZone(zone).toInstant().toEpochMilli()
            // A link flag has no effect unless a track id is passed in.
            val linked = r.link && linkTrack != null
            seq++
            RideLedgerEntry(
                id = "$ID_PREFIX$batch-${"%02d".format(seq)}",
                owner = owner,
                startedAt = startMs,
                endedAt = startMs + r.minutes * 60_000L,
                tz = zone.id,
                source = if (r.nav) "nav" else "record",
                distanceM = (r.km * 1000).roundToInt(),
                durationS = r.minutes * 60,
                distanceSrc = if (r.nav) "engine" else null,
                ascentM = if (r.nav) null else r.ascent,
                maxAltM = if (r.nav) null else r.alt,
                maxSpeedKmh = if (r.nav) null else r.speed,
                leanLeftDeg = if (r.nav) null else r.lean?.first,
                leanRightDeg = if (r.nav) null else r.lean?.second,
                night = r.night,
                vehicleId = vehicles[r.veh].first,
                vehicleName = vehicles[r.veh].second,
                provinces = r.prov,
                cities = r.city,
                trackId = if (linked) linkTrack!!.lowercase() else null,
                photoCount = if (linked) null else r.photos ?: 0,
                updatedAt = stampMs,
            )
        }
    }

    // Ride template: day offset from a base date, start hour/minute and duration in minutes.
    private class R(
        val base: LocalDate,
        val offset: Int,
        val h: Int,
        val mi: Int,
        val minutes: Int,
        val km: Double,
        val nav: Boolean = false,
        val ascent: Int? = null,
        val alt: Int? = null,
        val speed: Int? = null,
        val lean: Pair<Int, Int>? = null,
        val night: Boolean = false,
        val veh: Int = 0,
        val prov: List<String>? = null,
        val city: List<String>? = null,
        val photos: Int? = null,
        val link: Boolean = false,
    )

    /**
     * Each pair is a vehicle id and a display name. The ids share the fixture prefix.
     */
    private val vehicles = listOf(
        "rrfx-veh-cf800mt" to "春风 800MT",
        "rrfx-veh-cb400x" to "本田 CB400X",
    )
}
