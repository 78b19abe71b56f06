package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 车辆详情,可选补充项。字段全为默认值即"不填"。
 *
 * - displacementCc 单位 cc,1..10000。power == ELECTRIC 时由 VehicleDetailRules.build 一律置 null(电动无排量)。
 * - plate 由 VehicleDetailRules.build 经 normalizePlate 归一(去空白/中间点/连字符/下划线、全角->半角、转大写)。
 */
@Serializable
data class VehicleDetail(
    val plate: String? = null,
    val plateColor: PlateColor = PlateColor.YELLOW,
    val power: PowerKind = PowerKind.OIL,
    val displacementCc: Int? = null,
) {
    /** 四项均为默认值(即未填)? */
    val isBlank: Boolean
        get() = plate == null && plateColor == PlateColor.YELLOW && power == PowerKind.OIL && displacementCc == null
}
