package cn.galnevia.app.ui.tracks

/** 暂停状态计算的一步：经过的秒数与移动距离（m）。 */
internal data class PauseStep(
    val dtS: Long,
    val moveM: Double,
    /** true=本步为间断。 */
    val gap: Boolean = false,
)
