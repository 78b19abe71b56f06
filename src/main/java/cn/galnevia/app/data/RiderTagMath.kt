/*
 * Turns a rider's ride ledger and server counters into achievement-tag results, and then ranks and
 * selects them for display. compute converts the counted ledger rows to local calendar dates and
 * splits them into this year's rows and the set of cities from earlier years. evaluate then
 * measures each enabled tag definition and matches the measurement against that tag's levels.
 * ranked, autoPick and effective work only on the results this produces. vehicleKm is a separate
 * total that reads the raw entries.
 */
package cn.galnevia.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * 骑手标签**纯决策引擎**。
 *
 * 无 Android 依赖、零 IO。
 *
 * 窗口语义：**当年自然年**。current = 今年台账；prevCities = 今年之前的城市集合。
 */
object RiderTagMath {

    /** 精选标签上限。 */
    const val MAX_SELECTED = 3

    /** 只算 record/nav 来源。 */
    private val COUNTED_SOURCES = setOf("record", "nav")

    /** 标签窗口内单条台账的预计算行（一次解析，多标签复用）。 */
    private class Row(val e: RideLedgerEntry, val year: Int, val month: Int, val day: Int)

    /** 已知时区 ID；未注册名回退设备时区。 */
    private val KNOWN_ZONES: Set<String> by lazy { java.util.TimeZone.getAvailableIDs().toSet() }

    /** 纯公历日序：1970-01-01 为 0 的日数，保证 floorDiv 的 /7 在负数不失真。 */
    fun civilDay(y: Int, m: Int, d: Int): Int {
        val yy = if (m <= 2) y - 1 else y
        // The year is counted from March, so leap days fall at the end of it. Subtracting 399
        // before the truncating division gives floor division for negative years.
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        // The month is shifted so March becomes 0 and February becomes 11, and (153*m+2)/5 gives
        // the days before that month. Tracing 1970-01-01: yy=1969, era=4, yoe=369, doy=306,
        // doe=135080, and 4*146097+135080-719468 gives 0.
        val doy = ((153 * ((m + 9) % 12) + 2) / 5) + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097 + doe - 719468
    }

    /** 周索引（周一起算）：floor((day+3)/7)。 */
    fun weekIndex(day: Int): Int = Math.floorDiv(day + 3, 7)

    /** 0=周一..6=周日（1970-01-01 周四 → (day+3)%7）。 */
    fun weekdayIndex(day: Int): Int = Math.floorMod(day + 3, 7)

    /**
     * An empty or unregistered ID falls back to fb. This means getTimeZone only ever receives a
     * listed ID and never silently resolves to GMT.
     */
    private fun zoneOf(tz: String?, fb: java.util.TimeZone): java.util.TimeZone =
        if (tz.isNullOrEmpty() || !KNOWN_ZONES.contains(tz)) fb
        else java.util.TimeZone.getTimeZone(tz!!)

    /**
     * 按上车点时区分解台账行：年(用户历法)/月(1-12)/日序。
     * 无 tz → 设备时区；每 tz 缓存一个 Calendar 复用。
     */
    private fun rows(all: List<RideLedgerEntry>, deviceTz: java.util.TimeZone): List<Row> {
        // Holds one Calendar per resolved zone ID, so entries from the same zone reuse one
        // instance instead of building a new calendar each time.
        val cache = HashMap<String, java.util.Calendar>()
        return all.mapNotNull { e ->
            if (e.isDeleted || e.source !in COUNTED_SOURCES) return@mapNotNull null
            val cal = cache.getOrPut(zoneOf(e.tz, deviceTz).id) { java.util.GregorianCalendar(zoneOf(e.tz, deviceTz)) }
            cal.timeInMillis = e.startedAt
            val y = cal.get(java.util.Calendar.YEAR)
            // Calendar.MONTH counts from 0, so adding 1 gives 1-12. The season groups and civilDay
            // both expect that range.
            val m = cal.get(java.util.Calendar.MONTH) + 1
            val d = cal.get(java.util.Calendar.DAY_OF_MONTH)
            // The day ordinal comes from the ride's local fields, so weekday and week are read
            // from the local date at the pickup zone, not from UTC.
            Row(e, y, m, civilDay(y, m, d))
        }
    }

    /** 今年（用户当地历法）。 */
    fun year(nowMs: Long, tz: java.util.TimeZone): Int {
        val cal = java.util.GregorianCalendar(tz)
        cal.timeInMillis = nowMs
        return cal.get(java.util.Calendar.YEAR)
    }

    /**
     * 整次标签计算。
     * @param entries  原始台账（本函数内部滤：非已删 + 源 record/nav）
     * @param stats    服务端统计，按字段名取值
     * @param nowMs    当前 epoch 毫秒
     * @param deviceTz 无 tz 台账与非法 tz 的回退时区
     */
    fun compute(
        defs: RiderTagDefs,
        entries: List<RideLedgerEntry>,
        stats: Map<String, Int>,
        nowMs: Long,
        deviceTz: java.util.TimeZone,
    ): List<RiderTagResult> {
        // The current year is taken in the device zone, while each row's year comes from its own
        // zone. Rows dated after the current year go into neither list.
        val year = year(nowMs, deviceTz)
        val all = rows(entries, deviceTz)
        val current = all.filter { it.year == year }          // 今年
        val prevYearEnd = all.filter { it.year < year }        // 今年之前
        val prevCities: Set<String> = prevYearEnd.flatMap { it.e.cities ?: emptyList() }.toHashSet()

        val out = ArrayList<RiderTagResult>()
        // The definition index becomes order, which ranked uses as the final tie-break. Disabled
        // or unrecognised tags yield null and are left out of the results.
        defs.tags.forEachIndexed { idx, d ->
            val r = evaluate(d, idx, current, prevCities, stats)
            if (r != null) out.add(r)
        }
        return out
    }

    private fun evaluate(
        d: RiderTagDef,
        order: Int,
        current: List<Row>,
        prevCities: Set<String>,
        lifetime: Map<String, Int>,
    ): RiderTagResult? {
        if (!d.enabled) return null
        val inYear = current
        val key = Pair(d.metric, d.source)

        // dValue takes a level so that a metric can depend on level parameters, as plateau_rides
        // does. eligible is an extra per-level gate, and boundaryDetail becomes the result's rate.
        val dValue: (RiderTagLevelDef) -> Double
        val eligible: (RiderTagLevelDef) -> Boolean
        val boundaryDetail: Double?

        when (key) {
            // 长途天数：当日总里程 ≥ minDayKm 的天数
            Pair("long_day_count", "ledger") -> {
                val minKm = num(d.params, "minDayKm") ?: return null
                val agg = HashMap<Int, Long>()
                // Distances from rides on the same local day are summed before the comparison. For
                // example, 30 km and 25 km rides with minDayKm 50 give 55000 ≥ 50000, which counts
                // as one day.
                inYear.forEach { agg[it.day] = (agg[it.day] ?: 0L) + it.e.distanceM }
                val days = agg.values.count { it >= minKm * 1000L }
                dValue = { days.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 有周末骑行的周数
            Pair("weekend_weeks", "ledger") -> {
                // weekdayIndex 5 and 6 are Saturday and Sunday. A week with rides on both days
                // still counts once, because the week indices go into a set.
                val weeks = inYear.filter { weekdayIndex(it.day) >= 5 }
                    .map { weekIndex(it.day) }.toSet().size
                dValue = { weeks.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 连续周（度量=最长连续周数）
            Pair("streak_weeks", "ledger") -> {
                val sorted = inYear.map { weekIndex(it.day) }.toSortedSet()
                var run = 0; var best = 0; var prev: Int? = null
                // The run resets whenever two distinct weeks are not adjacent. The weeks
                // {10,11,12,15} give best = 3.
                for (s in sorted) { run = if (prev != null && s == prev + 1) run + 1 else 1; best = maxOf(best, run); prev = s }
                dValue = { best.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 四季环游：命中的季节组数（每月只计首个包含它的组）
            Pair("season_count", "ledger") -> {
                val def = d.params["seasonMonths"] as? JsonArray ?: return null
                // Each entry of seasonMonths should be an array of month numbers. A non-array
                // entry becomes an empty group that never matches, but it still keeps its index.
                val months = def.map { g -> (g as? JsonArray)?.mapNotNull { num0(it)?.toInt() } ?: emptyList() }
                val hit = HashSet<Int>()
                inYear.forEach { r ->
                    val i = months.indexOfFirst { g -> r.month in g }
                    if (i >= 0) hit.add(i)
                }
                val count = hit.size
                dValue = { count.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 跨多省：本年途经 ≥minProvinces 个省的骑行次数（无省份字段 → 不计）
            Pair("cross_prov_rides", "ledger") -> {
                val minProv = num(d.params, "minProvinces") ?: return null
                val days = inYear.count { r ->
                    val provs = r.e.provinces ?: emptyList()
                    // Blank and repeated province names are ignored, so the check uses the count
                    // of distinct named provinces.
                    provs.filter { it.isNotEmpty() }.toSet().size >= minProv
                }
                dValue = { days.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 今年新到访的城市数（不含往年去过的）
            Pair("new_city_count", "ledger") -> {
                val cities = inYear.flatMap { it.e.cities ?: emptyList() }
                    .filter { it.isNotEmpty() }.toSet() - prevCities
                val count = cities.size
                dValue = { count.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 山坡：里程 ≥ minDistKm 且每公里爬升 ≥ minClimbPerKm 的骑行次数
            Pair("hill_rides", "ledger") -> {
                val minClimb = num(d.params, "minClimbPerKm") ?: return null
                val minKmH = num(d.params, "minDistKm") ?: return null
                val days = inYear.count { r ->
                    val asc = r.e.ascentM ?: return@count false
                    // Zero-distance rides are excluded before the division, and minDistKm is
                    // converted to metres for the comparison.
                    if (r.e.distanceM <= 0 || r.e.distanceM < minKmH * 1000) return@count false
                    (asc * 1000.0 / r.e.distanceM) + 1e-9 >= minClimb
                }
                dValue = { days.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 高海拔：峰值海拔 ≥ 各级 minAltM 的骑行次数；字段缺失的骑行不计。
            Pair("plateau_rides", "ledger") -> {
                // The whole tag is withdrawn if any level lacks minAltM, so the fallback of 0.0 on
                // the next line is never used.
                if (d.levels.any { num(it.params, "minAltM") == null }) return null   // bogus → 隐藏
                dValue = { l -> val minAlt = num(l.params, "minAltM") ?: 0.0
                    inYear.count { r -> val ma = r.e.maxAltM ?: return@count false; ma >= minAlt }.toDouble() }
                eligible = { true }; boundaryDetail = null
            }
            // 夜骑次数
            Pair("night_rides", "ledger") -> {
                val days = inYear.count { it.e.night == true }
                dValue = { days.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 摄影（条目级 photoCount > 0 的骑行次数）
            Pair("photo_rides", "ledger") -> {
                val days = inYear.count { (it.e.photoCount ?: 0) > 0 }
                dValue = { days.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 复刻路线（本年复刻过的不同路线数）
            Pair("replicate_routes", "ledger") -> {
                val routes = inYear.mapNotNull { it.e.replicateRouteId?.takeIf { id -> id.isNotEmpty() } }.toSet().size
                dValue = { routes.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            // 平滑（每 100km 急加+急减速，越低越强）。无数据的骑行不计分母；满足判定带 ε
            Pair("smooth_rate", "ledger") -> {
                if (d.levels.any { num(it.params, "maxPer100km") == null }) return null   // bogus → 隐藏
                var evSum = 0L
                var distSum = 0L
                for (r in inYear) {
                    // A ride missing either counter is skipped for both sums. Its distance
                    // therefore does not dilute the rate.
                    val a = r.e.hardAccel ?: continue
                    val b = r.e.hardBrake ?: continue
                    distSum += r.e.distanceM
                    evSum += a + b
                }
                val km = distSum / 1000.0
                // Rides outside the skipped set are combined into one rate. For example, 12 events
                // over 40000 m give 12*100000/40000 = 30 per 100 km. With no counted distance the
                // rate is null, and then no level passes eligible.
                val rate = if (distSum > 0L) evSum * 100_000.0 / distSum else null   // /100km = ×100000/m
                // Levels are measured against the kilometres counted, while eligible adds the
                // per-level ceiling on the rate.
                dValue = { km }
                eligible = { l -> val mx = num(l.params, "maxPer100km"); rate != null && mx != null && rate <= mx + 1e-9 }
                boundaryDetail = rate
            }
            // 服务端统计系：按 field 取值，缺省 0
            Pair("first_ride_count", "server"), Pair("rally_completed", "server") -> {
                val field = d.field?.takeIf { it.isNotEmpty() } ?: return null
                // These values come from the lifetime stats map, not from this year's rows. A
                // missing key counts as 0.
                val v = (lifetime[field] ?: 0)
                dValue = { v.toDouble() }; eligible = { true }; boundaryDetail = null
            }
            else -> return null
        }

        // Picks the last level, in list order, that meets both its threshold (with a 1e-9
        // tolerance) and its eligible check. If none qualifies, the achieved level is 0.
        val achieved = d.levels.lastOrNull { l -> dValue(l) + 1e-9 >= l.threshold && eligible(l) }
        val achievedLevel = achieved?.level ?: 0
        val nextUp = d.levels.firstOrNull { l -> l.level > achievedLevel }   // 首个高于当前的级（跳级天然）
        // When no level is above the achieved one, the final level supplies current and target,
        // and atTop becomes true.
        val showLevel = nextUp ?: d.levels.last()                             // 已达顶级 → 展示最后一级
        return RiderTagResult(
            id = d.id, name = d.name,
            level = achievedLevel,
            current = dValue(showLevel),
            target = showLevel.threshold,
            unit = showLevel.unit,
            rate = boundaryDetail,
            atTop = nextUp == null,
            levelDesc = achieved?.desc,
            nextDesc = nextUp?.desc,
            order = order,
        )
    }

    private fun num(params: Map<String, JsonElement>, key: String): Double? = with(RiderTagDefs) { params[key].number() }
    private fun num0(v: JsonElement?): Double? = with(RiderTagDefs) { v.number() }

    /** 排序：最高等级优先 → 同级按完成度降序 → 原顺序。 */
    fun ranked(results: List<RiderTagResult>): List<RiderTagResult> =
        results.sortedWith { a, b ->
            when {
                // Sorts by level, highest first. The rank values are then compared with a 1e-9
                // tolerance so that near-equal values fall through to the definition order.
                a.level != b.level -> b.level - a.level
                kotlin.math.abs(a.rank - b.rank) > 1e-9 -> if (a.rank > b.rank) -1 else 1
                else -> a.order - b.order
            }
        }

    /**
     * 自动精选：按 [ranked] 排序后只取已达成(level>0)，上限 [MAX_SELECTED]。
     */
    fun autoPick(results: List<RiderTagResult>): List<RiderTagResult> =
        ranked(results).filter { it.level > 0 }.take(MAX_SELECTED)

    /**
     * 有效标签：自动 → [autoPick]；手选 → 按勾选顺序、剔除已
     * 失资格(level=0)、去重、上限 [MAX_SELECTED]。
     */
    fun effective(auto: Boolean, ids: List<String>, results: List<RiderTagResult>): List<RiderTagResult> =
        if (auto) autoPick(results)
        else {
            // Keeps the order the IDs were checked in, skips repeated IDs, unknown IDs and tags at
            // level 0, and stops adding once three are held.
            ids.fold(mutableListOf<RiderTagResult>()) { acc, id ->
                if (acc.size >= MAX_SELECTED) return@fold acc
                if (acc.any { it.id == id }) return@fold acc
                val r = results.firstOrNull { it.id == id }
                if (r != null && r.level > 0) acc.add(r)
                acc
            }
        }

    /** 累计里程（km，整）：该车未删台账行 distance 之和。 */
    fun vehicleKm(entries: List<RideLedgerEntry>, vehicleId: String): Int =
        (entries.filter { !it.isDeleted && it.vehicleId == vehicleId }.sumOf { it.distanceM.toLong() } / 1000).toInt()
}
