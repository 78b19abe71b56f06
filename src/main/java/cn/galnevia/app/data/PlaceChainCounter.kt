/*
 * A generation number and an in-flight count share the instance monitor; tasks pass the value from
 * begin back to live and end, and reset makes every older generation stale.
 */
package cn.galnevia.app.data

/**
 * 补地名任务链的代数:[begin] 记一代并计在飞数,[reset](清空台账)换代,
 * 旧代的任务据 [live] 自行作废;[end] 在本代最后一个任务结束时返回 true。
 */
class PlaceChainCounter {
    private var gen = 0
    private var inFlight = 0

    @Synchronized
    fun begin(): Int { inFlight++; return gen }

    @Synchronized
    fun live(g: Int): Boolean = g == gen

    @Synchronized
    fun end(g: Int): Boolean {
        if (g != gen) return false
        inFlight = (inFlight - 1).coerceAtLeast(0)
        return inFlight == 0
    }

    @Synchronized
    fun reset() { gen++; inFlight = 0 }
}
