/*
 * Fixed prompt strings and two builders for the phase of getting to the route start.
 */
package cn.galnevia.app.navi

/**
 * 前往路线起点阶段的提示文案。
 */
object ApproachCopy {
    const val START_JOIN = "先前往路线上离你最近的点,到了自动接上路线"
    const val RESTORE = "恢复推荐"
    const val ARRIVE = "已到路线起点,开始按路线走"
    const val NO_FIX_FALLBACK = "没拿到定位,已从路线起点开始导航"

    private const val NAME_MAX = 14

    /** 前往切入点/起点的标题,多段时附段数。 */
    fun section(legCount: Int, joined: Boolean = false): String {
        val base = if (joined) "前往切入点" else "前往路线起点"
        // With legCount 3 the title gains " · 共 3 段"; 1 or fewer gives only the base.
        return if (legCount > 1) "$base · 共 $legCount 段" else base
    }

    /** 提示先前往路线起点;名称为空或为"起点"时不带名称,过长时截断。 */
    fun start(routeStartName: String?): String {
        val n = routeStartName?.trim().orEmpty()
        val usable = n.isNotEmpty() && n != "起点"
        val nn = if (usable) {
            // A 20-character name keeps its first 14 characters plus "…".
            if (n.length > NAME_MAX) n.take(NAME_MAX) + "…" else n
        } else null
        val head = if (nn != null) "先前往路线起点「$nn」" else "先前往路线起点"
        return "$head,到了自动接上路线"
    }
}
