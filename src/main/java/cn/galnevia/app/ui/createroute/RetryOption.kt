/*
 * Defines the recovery choices after a failed plan as a sealed set, each deriving its quota cost
 * and display label.
 */
package cn.galnevia.app.ui.createroute

// 失败恢复可选项。HandBuilt = 按途经点规划(不消耗配额);
// Scale= 放大区域;Casual = 改用「遛弯」重新规划;NoDirection = 方向不限重新规划
sealed interface RetryOption {
    data class Scale(val to: RegionScale) : RetryOption
    data object Casual : RetryOption
    data object NoDirection : RetryOption
    data object HandBuilt : RetryOption

    // HandBuilt 不消耗配额,其余恢复项各耗一次
    val costsQuota: Boolean
        get() = this !is HandBuilt

    /**
     * The when covers every sealed member with no else branch, so adding a member fails to compile
     * until it gets a label.
     */
    val label: String
        get() = when (this) {
            HandBuilt -> "按途经点规划"
            is Scale -> PlanCopy.optScale(to)
            Casual -> "改用「遛弯」重新规划"
            NoDirection -> "方向不限,重新规划"
        }
}
