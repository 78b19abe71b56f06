/*
 * Holds the vehicle form's editable values as Compose snapshot state, seeded from an existing
 * VehicleDetail or a plate string. It decides on save whether the fields build a VehicleDetail.
 * Error text only appears for fields marked as left. A failed save marks both fields, chooses
 * which one to focus and bumps a counter the UI can react to.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import cn.galnevia.app.data.PlateColor
import cn.galnevia.app.data.PowerKind
import cn.galnevia.app.data.VehicleDetail
import cn.galnevia.app.data.VehicleDetailRules

/**
 * 爱车添加表单的状态 + 校验 + 自动定焦逻辑。
 *
 * 这里只装**行为**(状态 + 校验逻辑 + 定焦/视口上移用的 requester):不含布局。
 * [onSaveTapped] 返回 true = 字段填对;false = 需要按 [focusOnPlate] 重新定焦。
 */
internal class VehicleDetailForm(initial: VehicleDetail?, plateText: String? = null) {
    /**
     * A non-null plateText wins over the initial detail's plate. The result is split into a
     * province part and the rest.
     */
    private val split = VehicleDetailRules.splitPlate(plateText ?: initial?.plate)
    var province by mutableStateOf(split.first)
    var rest by mutableStateOf(split.second)
    var gridOpen by mutableStateOf(false)
    var color by mutableStateOf(initial?.plateColor ?: PlateColor.YELLOW)
    var power by mutableStateOf(initial?.power ?: PowerKind.OIL)
    /**
     * Kept as text for editing, and empty when there is no initial displacement. It is only parsed
     * on validation and build.
     */
    var displacement by mutableStateOf(initial?.displacementCc?.toString() ?: "")
    var plateLeft by mutableStateOf(false)
    var displacementLeft by mutableStateOf(false)
    val plateFocus = FocusRequester()
    val displacementFocus = FocusRequester()
    val plateBring = BringIntoViewRequester()
    val displacementBring = BringIntoViewRequester()
    /** 每次保存未通过时自增;配合 [focusOnPlate]:true 定焦车牌,false 定焦排量。 */
    var focusNonce by mutableIntStateOf(0)
    var focusOnPlate = true

    val plate: String get() = VehicleDetailRules.joinPlate(province, rest)
    /** 车牌错误文案(已离开过车牌字段 + 车牌无效)。 */
    val plateError: String?
        get() = if (plateLeft && !VehicleDetailRules.isPlateValid(plate))
            "车牌格式不对,例:沪C12345" else null
    /** 排量错误文案(已离开过排量字段 + 燃油车 + 排量非法)。 */
    val displacementError: String?
        get() {
            // Only OIL cars are checked, so an invalid displacement shows no error for any other
            // power kind.
            val showDispError = displacementLeft && power == PowerKind.OIL &&
                    VehicleDetailRules.parseDisplacement(displacement) == VehicleDetailRules.Displacement.Invalid
            return if (showDispError) "排量填 1–10000 的整数" else null
        }

    /** 保存 gate。true = 字段填对(放行) / false = 未通过,车牌无效时定焦车牌,否则定焦排量。 */
    fun onSaveTapped(): Boolean {
        // Both fields are marked as left, so their errors show even if the user never visited
        // them.
        plateLeft = true; displacementLeft = true
        if (built() != null) return true
        val plateOk = VehicleDetailRules.isPlateValid(plate)
        // Focus goes to the plate when it is invalid. Otherwise the failure must come from the
        // other fields, so the displacement is focused.
        focusOnPlate = !plateOk
        // An empty province with a typed remainder means the province is what is missing, so the
        // province grid is opened.
        if (!plateOk && province.isEmpty() && rest.isNotEmpty()) gridOpen = true
        // Incremented on every failed save, so repeated failures with the same focus target still
        // give a new value.
        focusNonce++
        return false
    }

    fun built(): VehicleDetail? =
        VehicleDetailRules.build(plate, color, power, displacement)

    /**
     * Calls build on every read, the same check onSaveTapped uses.
     */
    val valid: Boolean get() = built() != null
}
