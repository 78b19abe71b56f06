package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.Region

/** Fixed user-facing copy for route planning. */
internal object PlanCopy {
    /**
     * Also the fallback label returned by planButton.
     */
    const val PLAN_NEARBY = "规划附近的路线"

    const val LOOP_BUTTON = "回到起点"
    const val LOOP_ROW_SUB = "环线 · 终点与起点相同"
    const val LOOP_NEEDS_WAYPOINT = "环线至少需要一个途经点"
    const val LOOP_SAVE_NO_FIX = "无法获取当前位置,路线未保存。请允许定位,或先指定起点。"

    const val OPT_NO_DIRECTION = "方向不限,重新规划"
    const val OPT_CASUAL = "改用「遛弯」重新规划"
    const val OPT_HAND = "按途经点规划"

    const val FEW_ROUTES = "该地区路线较少,可按里程和跑法规划路线。"

    /**
     * The count in this text is fixed and does not read the remaining quota.
     */
    const val RETRY_COST = "重新规划将使用 1 次规划次数。"

    /** Plan button label for the filter's region, or the generic label when none resolves. */
    fun planButton(filter: Region?): String =
        CreateHandoff.regionFor(filter)?.let { "为「${it.name}」规划路线" } ?: PLAN_NEARBY

    /** Re-plan suggestion with another region scale. */
    fun optScale(to: RegionScale): String = "改为「${to.label}」重新规划"

    const val EMPTY = "当前条件下未能规划出合适的路线。"
}
