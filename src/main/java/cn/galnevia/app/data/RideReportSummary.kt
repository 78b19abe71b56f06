/*
 * Holds the aggregated ride statistics for one period of the given kind, bounded by startDay and
 * endDay. Every other field has a zero, null or empty default, so a summary can be built from the
 * kind and period bounds alone and filled in later.
 */
package cn.galnevia.app.data

/**
 * Stats for one week or month. A summary with no rides (rides = 0) is empty.
 */
data class RideReportSummary(
    val kind: RideReportKind,
    val startDay: Int,
    val endDay: Int,
    val distanceM: Long = 0,
    val rides: Int = 0,
    val days: Int = 0,
    val durationS: Long = 0,
    val ascentM: Long? = null,
    val maxAltM: Int? = null,
    val maxSpeedKmh: Int? = null,
    val leanLeftDeg: Int? = null,
    val leanRightDeg: Int? = null,
    val nightRides: Int = 0,
    val longestRideId: String? = null,
    val longestRideM: Int? = null,
    val farthestDay: Int? = null,
    val farthestDayM: Long? = null,
    val farthestDayRides: Int? = null,
    val recordSpanDays: Int? = null,
    val bars: List<RideReportBar> = emptyList(),
    val provinces: List<String> = emptyList(),
    val cities: List<String> = emptyList(),
    val newProvinces: List<String> = emptyList(),
    val newCities: List<String> = emptyList(),
    val topVehicleId: String? = null,
    val topVehicleName: String? = null,
    val topVehicleM: Long? = null,
    val topVehicleDays: Int? = null,
    val earliestDay: Int? = null,
    val rideIds: List<String> = emptyList(),
) {
    /**
     * Only the ride count decides this. A summary built with just kind and bounds is empty, and so
     * is one with distanceM = 500 but rides = 0.
     */
    val isEmpty: Boolean get() = rides == 0
}
