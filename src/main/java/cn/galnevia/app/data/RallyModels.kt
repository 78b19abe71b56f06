/*
 * Extensions that merge or clear a RallyMember's location fields and turn its state string into
 * display rules and badge text. withoutCoords nulls the same fields that carryingCoords
 * back-fills, and neither one changes state. Unknown states show 在队里 and still keep a pin.
 */
package cn.galnevia.app.data

/** 缺失的坐标、电量与进度字段沿用 from 中的值。 */
internal fun RallyMember.carryingCoords(from: RallyMember): RallyMember = copy(
    batteryPct = batteryPct ?: from.batteryPct,
    lat = lat ?: from.lat,
    lon = lon ?: from.lon,
    speedKmh = speedKmh ?: from.speedKmh,
    headingDeg = headingDeg ?: from.headingDeg,
    accuracyM = accuracyM ?: from.accuracyM,
    progressKm = progressKm ?: from.progressKm,
    distToMeetKm = distToMeetKm ?: from.distToMeetKm,
    behindKm = behindKm ?: from.behindKm,
    behindMin = behindMin ?: from.behindMin,
    behind = behind ?: from.behind,
)

/**
 * Also sets hasLocation to false, which carryingCoords leaves unchanged.
 */
internal fun RallyMember.withoutCoords(): RallyMember = copy(
    hasLocation = false,
    batteryPct = null,
    lat = null,
    lon = null,
    speedKmh = null,
    headingDeg = null,
    accuracyM = null,
    progressKm = null,
    distToMeetKm = null,
    behindKm = null,
    behindMin = null,
    behind = null,
)

/** 成员是否在地图与连线上展示（not_sharing / stopped_sharing 不参与）。 */
internal val RallyMember.keepsPin: Boolean
    get() = state !in setOf("not_sharing", "stopped_sharing")

/** 断线状态（offline / lost）。 */
internal val RallyMember.isStale: Boolean
    get() = state == "offline" || state == "lost"

/** 成员状态徽标文案。 */
internal val RallyMember.stateLabel: String get() = stateLabelWith(null)

/** agoSec 给 lost 状态细分时长档。 */
internal fun RallyMember.stateLabelWith(agoSec: Int?): String = when (state) {
    "riding" -> "骑行中"
    "stopped" -> "停着"
    "off_route" -> "不在路线上"
    "arrived" -> "已到终点"
    "offline" -> "位置暂停更新"
    "lost" -> lostLabel(agoSec)
    "stopped_sharing" -> "已停止共享"
    "not_sharing" -> "未共享位置"
    else -> "在队里"
}

private fun lostLabel(agoSec: Int?): String {
    // Seconds are floored to whole minutes, so 150 gives 2; a null age returns the generic text
    // early.
    val m = agoSec?.let { it / 60 } ?: return "长时间未更新"
    // Under one minute gives the generic text, 61 minutes or more gives the hour label, and
    // exactly 60 still shows 60 minutes.
    return if (m > 60) "1 小时以上没更新" else if (m < 1) "长时间未更新" else "已 $m 分钟没更新"
}
