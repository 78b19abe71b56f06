package cn.galnevia.app.navi

/**
 * 一次接驳 → 路线接力的重试账:尝试次数、第一次尝试时的里程,以及起步串里还剩几个补进的路线途经点。
 */
class ApproachRelayRetry(
    /** 起步串里补进的路线途经点还剩几个(被偏航丢弃时减一)。 */
    var fillers: Int,
) {
    /** 已发起的接力次数。 */
    var attempts = 0
        private set

    /** 第一次尝试时的累计里程(米);还没试过为 null。 */
    private var firstM: Double? = null

    /** 发起一次接力。 */
    fun begin(traveledM: Double) {
        attempts++
        if (firstM == null) firstM = traveledM
    }

    /** 接力失败:还能再试返回 true;被取消、次数用完或已走远返回 false。 */
    fun onFailed(traveledM: Double, cancelled: Boolean): Boolean =
        !cancelled && attempts < ApproachRelay.MAX_ATTEMPTS && !expired(traveledM)

    /** 接上了:不再计。 */
    fun onSucceeded() {
        firstM = null
    }

    /** 自第一次尝试后走过的里程(米)。 */
    fun sinceFirstM(traveledM: Double): Double = firstM?.let { traveledM - it } ?: 0.0

    /** 离第一次尝试处已超过 [ApproachRelay.GIVE_UP_M]。 */
    fun expired(traveledM: Double): Boolean = sinceFirstM(traveledM) > ApproachRelay.GIVE_UP_M
}
