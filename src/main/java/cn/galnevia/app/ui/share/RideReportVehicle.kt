package cn.galnevia.app.ui.share

import cn.galnevia.app.data.Vehicle
import cn.galnevia.app.data.VehicleCatalog

/**
 * 分享卡/记录单的车辆名称。
 */
object RideReportVehicle {

    /** 当前车辆文案。 */
    const val CURRENT_CAPTION = "当前车辆"

    /**
     * 车库首辆的展示名(去首尾空白);车库为空或名称为空时返回 null。
     */
    fun garageName(
        garage: List<Vehicle>,
        name: (Vehicle) -> String = { v ->
            VehicleCatalog.displayName(v)
        },
    ): String? = garage.firstOrNull()?.let { name(it).trim().takeIf { v -> v.isNotEmpty() } }

    /**
     * 分享卡车辆名:[top] 非空时优先,否则退回车库首辆的展示名。
     */
    fun cardName(
        top: String?,
        garage: List<Vehicle>,
        name: (Vehicle) -> String = { v ->
            VehicleCatalog.displayName(v)
        },
    ): String? = top?.takeIf { it.isNotEmpty() } ?: garageName(garage, name)
}
