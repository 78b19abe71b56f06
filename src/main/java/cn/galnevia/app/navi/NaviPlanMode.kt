/*
 * Turns route preferences and the stored vehicle profile into navigation SDK inputs: bit-flag
 * route modes, node preferences, a vehicle-type bundle and motorcycle info. syncMotorInfo reads
 * the first profile vehicle's detail, maps it to MotorParams, pushes it to the common setting
 * manager and returns a diagnostic string that leaves out the plate text. describe turns a mode
 * back into labels for logs.
 */
package cn.galnevia.app.navi

import android.os.Bundle

import cn.galnevia.app.data.PlateColor
import cn.galnevia.app.data.PowerKind
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.VehicleDetail
import cn.galnevia.app.data.VehicleDetailStore

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.struct.BNMotorInfo

/**
 * 纯函数导航输入变换(偏好作参数,全部可测)。
 *  - [mode] 路线偏好→算路 mode
 *  - [nodePrefer] 路线偏好→节点偏好
 *  - [vehicleBundle] 车型→算路车辆类型
 */
object NaviPlanMode {
    /**
     * Mode values are bit flags, so they are combined with or and tested with and in describe;
     * DEFAULT matches none of the tested flags, so it reads there as the recommended route.
     */
    private const val DEFAULT = 1
    private const val NOHIGHWAY = 4
    private const val LESSJAM = 16
    private const val MAINROAD = 512      // 高速优先
    private const val MOTOR_PERMISSION_TEXT = "无摩托车使用权限"

    /**
     * Example: EXPRESS with avoidCongestion gives 512 or 16 = 528; NATIONAL for a motorcycle
     * avoiding congestion gives 4 or 16 = 20, while a car gets 4 either way.
     */
    fun mode(road: RoadType, avoidCongestion: Boolean, car: Boolean = false): Int = when (road) {
        // 国道:摩托躲拥堵时为不走高速 + 少拥堵,汽车只不走高速
        RoadType.NATIONAL -> if (avoidCongestion && !car) NOHIGHWAY or LESSJAM else NOHIGHWAY
        RoadType.EXPRESS -> if (avoidCongestion) MAINROAD or LESSJAM else MAINROAD
        RoadType.ANY -> if (avoidCongestion) LESSJAM else DEFAULT
    }

    /** 节点偏好:国道=不走高速,高速=高速优先,其余=推荐。 */
    fun nodePrefer(road: RoadType): Int = when (road) {
        RoadType.NATIONAL -> NOHIGHWAY
        RoadType.EXPRESS -> MAINROAD
        RoadType.ANY -> DEFAULT
    }

    // 算路车辆类型:摩托车=2,汽车=1
    fun vehicleBundle(v: NaviVehicle): Bundle = Bundle().apply {
        putInt("calc_route_vehicle_type", if (v == NaviVehicle.MOTO) 2 else 1)
        putInt("sub_vehicle", 0)
    }

    /** 摩托车档案参数(纯函数可测)。 */
    data class MotorParams(
        val plate: String,     // 车牌完整串(空串=无牌)
        val plateType: Int,    // 0无牌/1黄牌/2蓝牌
        val motorType: Int,    // 1电动/0燃油
        val displacement: String?, // 燃油排量 如"200";电动/缺 null
    ) {
        /** 诊断串(车牌有无/黄蓝牌/动力/排量有无 — 不漏车牌原文)。 */
        fun describe(): String {
            val plateS = if (plate.isEmpty()) "车牌 无" else "车牌 有 · ${if (plateType == 2) "蓝" else "黄"}"
            val motorS = when (motorType) { 1 -> "电" ; 0 -> "油" ; else -> "-" }
            return "$plateS · $motorS · 排量 ${if (displacement == null) "无" else "有"}"
        }
    }

    /** 纯映射:档案 → 摩托车参数。汽车给固定空参数;档案缺失按空档案处理。 */
    fun motorParams(detail: VehicleDetail?, vehicle: NaviVehicle): MotorParams {
        if (vehicle == NaviVehicle.CAR) {
            // Cars get fixed empty params; motorType 2 falls through to the "-" label in describe.
            return MotorParams("", 0, 2, null)
        }
        val v = detail ?: VehicleDetail()
        val plate = v.plate ?: ""
        // A non-empty plate with no colour set, or any colour other than blue, counts as yellow
        // (1).
        val plateType = when {
            plate.isEmpty() -> 0
            v.plateColor == PlateColor.BLUE -> 2
            else -> 1
        }
        val motorType = if (v.power == PowerKind.ELECTRIC) {
            1
        } else {
            0
        }
        // Displacement is kept only for oil power; an oil bike with no displacementCc gives null,
        // which motorInfo then leaves unset on the builder.
        val displacement = if (v.power == PowerKind.OIL) v.displacementCc?.toString() else null
        return MotorParams(plate, plateType, motorType, displacement)
    }

    /** BNMotorInfo 构造(摩托车档案 → SDK 配置)。*/
    fun motorInfo(p: MotorParams): BNMotorInfo {
        val b = BNMotorInfo.Builder().plate(p.plate).plateType(p.plateType).motorType(p.motorType)
        p.displacement?.let { b.displacement(it) }
        return b.build()
    }

    fun syncMotorInfo(vehicle: NaviVehicle): String {
        // Only the first vehicle in the profile is used; with no vehicle or no stored detail this
        // is null and is mapped as an empty profile.
        val detail = ProfileStore.profile.vehicles.firstOrNull()?.id?.let(VehicleDetailStore::get)
        return syncMotorInfo(vehicle, detail) {
            BaiduNaviManagerFactory.getCommonSettingManager().setMotorInfo(motorInfo(it))
        }
    }

    internal fun syncMotorInfo(
        vehicle: NaviVehicle,
        detail: VehicleDetail?,
        apply: (MotorParams) -> Unit,
    ): String {
        val params = motorParams(detail, vehicle)
        // Any exception from apply is swallowed; the failure only shows up as a suffix on the
        // returned string.
        val ok = runCatching { apply(params) }.isSuccess
        return params.describe() + if (ok) "" else " · 设置失败"
    }

    /** 文本是否为摩托车权限不足的报错。 */
    fun isMotorPermissionFailure(text: String?): Boolean =
        text?.contains(MOTOR_PERMISSION_TEXT) == true

    /** 策略短描述(日志用)。 */
    fun describe(mode: Int, v: NaviVehicle): String {
        val parts = ArrayList<String>()
        if (mode and LESSJAM != 0) parts.add("躲避拥堵")
        if (mode and NOHIGHWAY != 0) parts.add("不走高速")
        if (mode and MAINROAD != 0) parts.add("高速优先")
        if (parts.isEmpty()) parts.add("推荐")
        return (if (v == NaviVehicle.MOTO) "摩托·" else "汽车·") + parts.joinToString("+")
    }
}
