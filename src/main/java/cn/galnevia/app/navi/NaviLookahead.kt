package cn.galnevia.app.navi

/**
 * 路口前短托管决策点。
 *
 * 只负责"现在要不要托管"这个判断:正在导航且前方转向离得够近或按当前速度很快就到,
 * 就决定托管一小段。阈值全是常量,只吃 NaviCompanion 的实时导航事实。
 *
 * 触发判定:
 * 1. 正在导航;
 * 2. 前方转向点距离有效 且 (距离 < 400m 或 ETA(按当前近似速度算) < 20s);
 * 3. 返回固定 [HOLD_MS] 毫秒托管。
 *
 * 不触发:导航未开 / 无转向点 / 前方转向点远且车不慢。
 */
object NaviLookahead {

    /**
     * 托管时长(毫秒),内部固定。
     */
    const val HOLD_MS: Long = 6000L

    /**
     * 决策:若触发返回 [HOLD_MS] 托管时长;否则返回 null。
     */
    fun holdMs(): Long? {
        if (!NaviCompanion.navigating) return null

        // 判定:转向点距离有效且足够近或车够慢
        val turnRemain = NaviCompanion.turnRemainM
        // Int.MAX_VALUE marks "no turn point"; detail() tests the same sentinel, so both must
        // change together.
        if (turnRemain == Int.MAX_VALUE) return null  // 无转向点,不托管
        val etaSec = turnRemain.toDouble() / (maxOf(20, NaviCompanion.speedKmh) / 3.6) // 按当前近似速度(至少20km/h)算 ETA,max 防 0 速除零
        // The ETA test only adds cases above 72 km/h (400 m in 20 s). For example, 1000 m at 200
        // km/h gives 18 s and triggers.
        if (!(turnRemain < 400 || etaSec < 20.0)) return null

        return HOLD_MS
    }

    /**
     * 人看的决策细节,给日志用。
     */
    fun detail(): String {
        val turnRemain = NaviCompanion.turnRemainM
        val turnStr = if (turnRemain == Int.MAX_VALUE) "—" else "${turnRemain}m"
        return "距转向 $turnStr / 速度 ${NaviCompanion.speedKmh}km/h"
    }
}
