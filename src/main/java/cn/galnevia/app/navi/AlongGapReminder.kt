/*
 * Decides when a long stretch of route with no found station should be announced, and builds the
 * spoken text for it. due tests whether the current mileage is inside a window that ends at the
 * start of the gap. text phrases the notice. key names a gap so callers can record which ones were
 * already said. preSaid pre-marks the first gap when the start notice already covered it.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AlongGap
import cn.galnevia.app.data.AlongLastStation

/**
 * 沿途补给「长距离无站」提醒:行驶到空档前的提醒窗口时,
 * 播报"前方约 N 公里没查到{加油|充电}站,建议先{加油|充电}"。
 */
object AlongGapReminder {

    /** 偏离路线的距离阈值(米)。 */
    const val OFF_ROUTE_M = 2000.0

    /** 近邻窗口(米)。 */
    const val NEAR_WINDOW_M = 20_000.0

    /**
     * 是否处在该段空档的提醒窗口内:
     * [doneKm] 落在 [最后一站(无则空档起点) - LEAD_KM, 空档起点) 之间。
     */
    fun due(doneKm: Double, gap: AlongGap): Boolean {
        // The window is [last station km, or fromKm if there is none, minus LEAD_KM, fromKm). For
        // example, with fromKm 120 and the last station at 100, doneKm 96 is due and 120 is not.
        val from = gap.fromKm?.toDouble() ?: return false
        if (gap.gapKm == null) return false
        val last = gap.lastStation
        val startKm = last?.km?.toDouble() ?: from
        if (doneKm < startKm - LEAD_KM) return false
        return doneKm < from
    }

    /**
     * 到点时播报的提醒文案。
     * [station] 为空档前最后一个补给站(可空),有则带上它的距离和名字。
     */
    fun text(gapKm: Int, station: AlongLastStation?, doneKm: Double, charge: Boolean): String {
        // charge → 充电站/充电 措辞;否则加油站/加油。
        val noun = if (charge) "充电站" else "加油站"
        val verb = if (charge) "建议先充电" else "建议先加油"
        val base = "前方约 $gapKm 公里没查到$noun"
        // A station one kilometre or more behind is dropped, and only the base text and the advice
        // remain.
        if (station == null || station.km - doneKm <= -1.0) return "$base,$verb"
        // 不足 1 公里就叫「前面的」,不报负距离或「0 公里后」。
        val ahead = station.km - doneKm
        // If ahead is 2.5, floor(3.0) gives "3 公里后的". If ahead is 0.4, or slightly negative but
        // above -1, the text says "前面的".
        val dist = if (ahead < 1.0) "前面的" else "${roundHalfUp(ahead)} 公里后的"
        val tag = "$dist${station.name}是最后一个"
        return "$base,$tag,$verb"
    }

    /** 四舍五入到整公里。 */
    private fun roundHalfUp(d: Double): Int = kotlin.math.floor(d + 0.5).toInt()

    /** 该段唯一键(fromKm-toKm)。 */
    fun key(g: AlongGap): String = "${g.fromKm ?: -1}-${g.toKm ?: -1}"

    /**
     * 起步提示已是空档提醒时,出发即落在提醒窗口内的最近一段算作已播,不再重播。
     */
    fun preSaid(gaps: List<AlongGap>, startNoteKind: String?): Set<String> {
        if (startNoteKind != "gap") return emptySet()
        // Takes the gap with the smallest fromKm among those that have both fromKm and gapKm.
        // due(0.0) is true when the trip starts inside its window.
        val c = gaps.filter { it.fromKm != null && it.gapKm != null }.minByOrNull { it.fromKm!! } ?: return emptySet()
        return if (due(0.0, c)) setOf(key(c)) else emptySet()
    }

    /** 已付费且有沿途权益提供时才拉取。 */
    fun wantsFetch(paid: Boolean, offered: Boolean): Boolean = paid && offered

    /** 提前提醒量(公里):距最后一站这么远时开始提醒。 */
    const val LEAD_KM = 5.0
}
