/*
 * Holds the figures for a weekly or annual ride report poster and decides which share items it can
 * show. from copies a RideReportSummary field for field, resolving only the vehicle name against
 * the garage. isAvailable checks each RideReportCardItem against these fields and the chosen
 * style, and availableItems runs that check over every entry.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.RideReportBar
import cn.galnevia.app.data.RideReportKind
import cn.galnevia.app.data.RideReportSummary
import cn.galnevia.app.data.Vehicle

/**
 * 海报数据:周报/年报共用。
 * 不可用项为 null/空。
 */
data class RideReportCardData(
    val kind: RideReportKind,
    val startDay: Int,
    val endDay: Int,
    val distanceM: Long,
    val days: Int,
    val rides: Int,
    val durationS: Long,
    /** 累计爬升(米);无数据时 null。 */
    val ascentM: Long? = null,
    /** 最高海拔(米);null=无数据。 */
    val maxAltM: Int? = null,
    /** 最高车速(km/h);null 或 0=无数据。 */
    val maxSpeedKmh: Int? = null,
    val leanLeftDeg: Int? = null,
    val leanRightDeg: Int? = null,
    /** 地理战绩;为空 → PROVINCES 整项不可用。 */
    val provinces: List<String> = emptyList(),
    /** 趋势条。 */
    val bars: List<RideReportBar> = emptyList(),
    /** 骑行过的最早一天;无则 null。 */
    val earliestDay: Int? = null,
    /** 主力车名;无则 null。 */
    val vehicleName: String? = null,
) {
    /**
     * 项目在该海报里是否可用。天数在 DAY 报中不可用。
     */
    fun isAvailable(item: RideReportCardItem, style: RideReportCardStyle): Boolean = when (item) {
        // 里程/趟数恒可用
        RideReportCardItem.DISTANCE, RideReportCardItem.RIDES -> true
        RideReportCardItem.DAYS -> kind != RideReportKind.DAY
        // A zero or negative duration hides the item.
        RideReportCardItem.DURATION -> durationS > 0
        RideReportCardItem.ASCENT -> ascentM != null        // null = 该期无可用海拔
        RideReportCardItem.MAX_ALT -> maxAltM != null
        // Null is mapped to 0, so both null and 0 fail the greater-than-zero test.
        RideReportCardItem.SPEED -> (maxSpeedKmh ?: 0) > 0
        // One positive side is enough: left null and right 32 gives available.
        RideReportCardItem.LEAN -> (leanLeftDeg ?: 0) > 0 || (leanRightDeg ?: 0) > 0
        // This checks the style, not the kind, and it also needs at least one province.
        RideReportCardItem.PROVINCES -> style == RideReportCardStyle.ANNUAL && provinces.isNotEmpty()
    }

    /**
     * The result keeps enum declaration order. defaultItems, by contrast, ignores this data, so it
     * can name items this list drops.
     */
    fun availableItems(style: RideReportCardStyle): List<RideReportCardItem> =
        RideReportCardItem.entries.filter { isAvailable(it, style) }

    /** 首次进选器的默认勾选:“默认开”的项。 */
    val defaultItems: Set<RideReportCardItem>
        get() = RideReportCardItem.entries.filter { it.defaultOn }.toSet()

    /**
     * When no garage is passed, RideReportVehicle.cardName receives an empty list.
     */
    companion object {
        /** 从汇总数据构造;车名按传入的车库解析。 */
        fun from(s: RideReportSummary, garage: List<Vehicle> = emptyList()): RideReportCardData =
            RideReportCardData(
                kind = s.kind,
                startDay = s.startDay,
                endDay = s.endDay,
                distanceM = s.distanceM,
                days = s.days,
                rides = s.rides,
                durationS = s.durationS,
                ascentM = s.ascentM,
                maxAltM = s.maxAltM,
                maxSpeedKmh = s.maxSpeedKmh,
                leanLeftDeg = s.leanLeftDeg,
                leanRightDeg = s.leanRightDeg,
                provinces = s.provinces,
                bars = s.bars,
                earliestDay = s.earliestDay,
                vehicleName = RideReportVehicle.cardName(s.topVehicleName, garage),
            )
    }
}
