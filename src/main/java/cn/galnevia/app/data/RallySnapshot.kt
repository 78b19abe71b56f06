/*
 * Holds one serializable rally snapshot for the current user; absent fields take the listed
 * defaults when decoded. Computed properties derive values from these fields: opened and ended
 * flags from rallyState, a poll interval of 10 seconds when none is given, and a meet tally whose
 * first slot is null unless meetArrivedCount is above zero. With five members, two of them
 * sharing, the tally's other slots are 2 and 3. The navigation end is the final end if there is
 * one, then a supplied route end, then endLat/endLon.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * The generated kotlinx serializer keys each constructor property by its name, so renaming a
 * property changes the field it reads.
 */
@Serializable
data class RallySnapshot(
    val rallyState: String = "riding",            // not_opened / riding / ended
    val nextPollSec: Int? = null,
    val progressAvailable: Boolean? = null,
    val routeId: String? = null,
    val routeDistanceKm: Double? = null,
    val meetPoint: String? = null,
    val meetLat: Double? = null,
    val meetLon: Double? = null,
    val endPoint: String? = null,
    val endLat: Double? = null,
    val endLon: Double? = null,
    val meetTime: String? = null,
    val deadline: String? = null,
    val arrivedCount: Int? = null,
    val teamSplit: Boolean = false,
    val splitGapKm: Double? = null,
    val members: List<RallyMember> = emptyList(),
    val rallyCode: String? = null,
    val watchUrl: String? = null,
    val watchOpen: Boolean? = null,
    val watchVisible: Boolean? = null,
    val canOpen: Boolean? = null,
    // —— 集结可见字段 ——
    val departedAt: String? = null,
    val myRideState: String = "gathering",        // gathering / riding / detached
    val canDepart: Boolean = false,
    val atMeetPoint: Boolean = false,
    val arrivedAtMeet: Boolean = false,
    val meetArrivedCount: Int = 0,
    val needsDepartChoice: Boolean = false,
    val decideDeadline: String? = null,
    val meetRadiusM: Int = 300,
    val finalEndLat: Double? = null,
    val finalEndLon: Double? = null,
    val finalEndAt: String? = null,
    val finalEndChangesLeft: Int = 0,
    val canSetFinalEnd: Boolean = false,
    val transferToUserId: String? = null,
    val transferToNickname: String? = null,
    val transferExpiresAt: String? = null,
    val needsTransferDecision: Boolean = false,
    val canTransfer: Boolean = false,
    val myVisibilityNote: String? = null,
    val voiceUnlocked: Boolean? = null,
    val disabled: Boolean? = null,
    val notice: String? = null,
) {
    // Any value other than not_opened counts as opened, including unknown strings.
    val isOpened: Boolean get() = rallyState != "not_opened"
    val isEnded: Boolean get() = rallyState == "ended"
    /** 本行可见范围提示（未提供或空白时为 null）。 */
    val visibilityNote: String? get() = myVisibilityNote?.trim()?.takeIf { it.isNotEmpty() }
    /** 碰头能见度三栏拼装。 */
    val meetTally: MeetTally get() = MeetTally(
        meetArrivedCount.takeIf { it > 0 },
        members.count { it.sharing },
        members.size - members.count { it.sharing },
    )
    /** 是否已出发（departedAt 非空）。 */
    val departed: Boolean get() = departedAt != null
    // Only the exact string detached matches; the default gathering gives false.
    val isDetached: Boolean get() = myRideState == "detached"
    /** 轮询秒数，服务端没给就 10。 */
    val pollSeconds: Long get() = (nextPollSec ?: 10).toLong()
    /** 最终终点；已结束或坐标不全时为 null。 */
    val finalEnd: Pair<Double, Double>? get() {
        // An ended rally has no final end even with both coordinates set, so navigation falls back
        // to the route end or endLat/endLon.
        if (rallyState == "ended") return null
        val lat = finalEndLat; val lon = finalEndLon
        // Both coordinates are needed; a lone latitude gives null.
        return if (lat != null && lon != null) lat to lon else null
    }
    // No route end is passed, so the result is the final end or else endLat/endLon.
    val navEnd: Pair<Double, Double>? get() = navEndWith(null)

    /** 导航终点：优先最终终点，其次给定的路线终点，最后 endLat/endLon。 */
    fun navEndWith(routeEnd: Pair<Double, Double>?): Pair<Double, Double>? =
        finalEnd ?: routeEnd ?: endLat?.let { a -> endLon?.let { a to it } }
}
