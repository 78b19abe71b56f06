package cn.galnevia.app.navi

/**
 * 分段接驳的起步节点串:接驳途经点 + 路线起点 + 补进的前几个路线途经点 + 终点。
 * 补进的路线途经点让接驳段接不上路线时,车仍沿路线走;到路线起点再接力换成路线本身。
 */
object ApproachRelay {

    /** 接力重试的上限(次)。 */
    const val MAX_ATTEMPTS = 4

    /** 离开第一次尝试处超过这么远(米)就放弃接力。 */
    const val GIVE_UP_M = 10_000.0

    /** 起步串里还能补进的路线途经点个数:途经点上限减去接驳途经点和路线起点。 */
    fun fillerSlots(approachVias: Int, maxVias: Int): Int = (maxVias - approachVias - 1).coerceAtLeast(0)

    /** 补进哪些路线途经点:紧接路线起点的前 [slots] 个。 */
    fun fillerIndices(routeVias: Int, slots: Int): List<Int> = (0 until minOf(routeVias, slots)).toList()

    /** 接上路线时的横幅;试了不止一次时带上次数。 */
    fun connectedText(attempts: Int, joined: Boolean = false): String {
        val base = if (joined) "已接上路线,开始按路线走" else ApproachCopy.ARRIVE
        return if (attempts > 1) "$base(第 $attempts 次接上)" else base
    }

    /** 放弃接力时的提示;[attempts] 为 0 表示一次也没来得及试。 */
    fun gaveUpText(attempts: Int): String =
        if (attempts > 0) "试了 $attempts 次没接上路线,按眼前的路线继续导航到终点"
        else "没接上路线,按眼前的路线继续导航到终点"
}
