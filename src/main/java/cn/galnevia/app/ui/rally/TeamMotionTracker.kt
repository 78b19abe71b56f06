package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.keepsPin
import kotlin.math.max

/**
 * 「停住多久」的端侧累积器：**不持久化**。
 *
 * 靠逐拍 [observe] 喂、记每名 member 首次掉进低速档（有速度且 < 3 km/h，且 keepsPin）的时刻；
 * [heldSec] 读出已停住秒数（未在低速档 → 0）。速度恢复或 keepsPin=false ⇒ 撤 slowSince ⇒ 计时重置。
 */
class TeamMotionTracker(private val nowMs: () -> Long) {
    private val slowSince = HashMap<String, Long>()              // userId → 首次掉进低速档的 now

    /** 喂当拍 member；未慢者撤销(重置计时)。 */
    fun observe(members: List<RallyMember>) {
        val now = nowMs()
        val seen = HashSet<String>()
        for (m in members) {
            seen.add(m.userId)
            val speed = m.speedKmh
            // A null speed counts as not slow, so it also clears any running timer.
            val slow = speed != null && speed < 3.0    // 无速度不算慢
                && m.keepsPin
            if (slow) {
                // A member still slow on later ticks keeps the first timestamp; overwriting it
                // would restart the count every tick.
                if (slowSince[m.userId] == null) slowSince[m.userId] = now   // 首次入档才记，不重置
            } else slowSince.remove(m.userId)        // 出档/恢复 → 清零
        }
        // 已不在本拍列表里的 userId 剪掉，防泄漏/复用别人残留秒表
        slowSince.keys.retainAll(seen)
    }

    /** 已停住秒数；未在低速档 → 0。 */
    fun heldSec(userId: String): Int {
        val t = slowSince[userId] ?: return 0
        // max(0) stops a clock that steps backwards from giving negative seconds. Division
        // truncates, so 2999 ms gives 2.
        return (max(0L, (nowMs() - t)) / 1000L).toInt()
    }

    fun clear() { slowSince.clear() }
}
