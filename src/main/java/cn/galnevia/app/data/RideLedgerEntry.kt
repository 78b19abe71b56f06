/*
 * Holds one ride record as an immutable value: required identity, time span, distance and
 * duration, optional metrics left null when absent, a soft-delete flag, extra JSON values keyed by
 * string, and a comparator that orders entries newest first.
 */
package cn.galnevia.app.data

import kotlinx.serialization.json.JsonElement

data class RideLedgerEntry(
    val id: String,
    val owner: String? = null,
    val startedAt: Long,
    val endedAt: Long,
    val tz: String? = null,
    val source: String,
    val distanceM: Int,
    val durationS: Int,
    val distanceSrc: String? = null,
    val ascentM: Int? = null,
    val maxAltM: Int? = null,
    val maxSpeedKmh: Int? = null,
    val leanLeftDeg: Int? = null,
    val leanRightDeg: Int? = null,
    val hardAccel: Int? = null,
    val hardBrake: Int? = null,
    val night: Boolean? = null,
    val vehicleId: String? = null,
    val vehicleName: String? = null,
    val provinces: List<String>? = null,
    val cities: List<String>? = null,
    val placesTriedAt: Long? = null,
    val trackId: String? = null,
    val photoCount: Int? = null,
    val replicateRouteId: String? = null,
    val updatedAt: Long,
    val deleted: Boolean? = null,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Only an explicit true counts as deleted, so both null and false read as not deleted.
     */
    val isDeleted: Boolean get() = deleted == true

    companion object {
        /**
         * Known values for source; the constructor accepts any string.
         */
        const val SOURCE_RECORD: String = "record"
        const val SOURCE_NAV: String = "nav"

        /** distanceSrc 取值：里程来自引擎。 */
        const val DISTANCE_SRC_ENGINE: String = "engine"

        /** 按开始时间倒序，相同时按 id 升序。 */
        val NEWEST_FIRST: Comparator<RideLedgerEntry> =
            Comparator { a, b ->
                val byTime = b.startedAt.compareTo(a.startedAt)
                // Swapping a and b in the time comparison gives descending order, so startedAt 200
                // sorts before 100; ties fall back to plain string order of id, where "10" sorts
                // before "9".
                if (byTime != 0) byTime else a.id.compareTo(b.id)
            }
    }
}
