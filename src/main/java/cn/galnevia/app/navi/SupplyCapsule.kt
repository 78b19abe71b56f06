package cn.galnevia.app.navi

import cn.galnevia.app.data.AlongStation
import kotlin.math.roundToInt

/**
 * 沿途补给胶囊的文字与面板行(纯函数)。
 */
object SupplyCapsule {

    /** 面板的一行:站名、距离文字,能否点「途经这里」,坐标与站点在路线上的里程。 */
    data class Row(
        val name: String,
        val distText: String,
        val tappable: Boolean,
        val lat: Double?,
        val lon: Double?,
        val stationKm: Double,
    )

    private fun noun(charge: Boolean) = if (charge) "充电站" else "加油站"

    /** 设置里胶囊开关的标题。 */
    fun switchTitle(charge: Boolean): String = "导航时显示沿途${noun(charge)}"

    /** 距离文字:不足 1 公里叫「就在前面」,否则四舍五入到整公里。 */
    fun distText(km: Double): String = if (km < 1.0) "就在前面" else "${km.roundToInt()} 公里"

    /** 胶囊文字:下一个站 [km] 公里;距离无效为 null。 */
    fun text(km: Double, charge: Boolean): String? {
        if (km.isNaN() || km < 0) return null
        val d = distText(km)
        return if (km < 1.0) "${noun(charge)}$d" else "${noun(charge)} $d"
    }

    /** 前方的站(里程不小于 [doneKm]),按里程排;有坐标且开着「途经这里」才能点。 */
    fun rows(stations: List<AlongStation>, doneKm: Double, viaEnabled: Boolean): List<Row> =
        stations.filter { it.km >= doneKm }.sortedBy { it.km }.map {
            Row(it.name, distText(it.km - doneKm), viaEnabled && it.hasCoord, it.lat, it.lon, it.km.toDouble())
        }
}
