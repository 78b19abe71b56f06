/*
 * Bundles a ride summary's card data with the trip ids it covers and whether any of those trips
 * has photos; the default card style follows from the data kind and that flag. make builds it from
 * a summary, a ride lookup and a vehicle list, leaving the fixture fields at their defaults.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RideLedgerEntry
import cn.galnevia.app.data.RideReportSummary
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.data.Vehicle

data class RideReportShareTarget(
    val data: RideReportCardData,
    val tripIds: List<String>,
    val hasPhotos: Boolean,
    // fixture 直通:非空时直接用给定的样式/字段
    val fixtureStyle: RideReportCardStyle? = null,
    val fixtureItems: Set<RideReportCardItem>? = null,
    val fixtureFullOpen: Boolean = false,
) {
    // 默认样式按数据性质和有没有照片定
    val defaultStyle: RideReportCardStyle
        get() = RideReportCardStyle.defaultStyle(data.kind, hasPhotos)

    companion object {
        /** summary 里各骑行对应的 trip,去掉查不到的并去重 */
        fun tripIdsOf(rideIds: List<String>, trackIdOf: (String) -> String?): List<String> =
            rideIds.mapNotNull(trackIdOf).distinct()

        fun make(
            s: RideReportSummary, byId: Map<String, RideLedgerEntry>,
            garage: List<Vehicle> = ProfileStore.profile.vehicles,
        ): RideReportShareTarget {
            // Rides missing from byId or without a track id are dropped, and a trip shared by
            // several rides appears once.
            val tripIds = tripIdsOf(s.rideIds) { byId[it]?.trackId }
            val data = RideReportCardData.from(s, garage)
            val hasPhotos = tripIds.any { TripPhotoStore.count(it) > 0 }
            return RideReportShareTarget(
                data = data,
                tripIds = tripIds,
                hasPhotos = hasPhotos,
            )
        }
    }
}
