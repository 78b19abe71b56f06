package cn.galnevia.app.data

/**
 * 发包缓存。
 *
 * add() 收每个 fix 进环形缓存（最近 4 个）；take() 取一批待发点：
 * - 首选末 2 个新位置点（tMs > 上次已发的时刻，且距 nowWallMs ≤ 9s），速度为负时不带速度
 * - 若没有新位置点，而末 fix 速度在 0..1m/s 之间：补发 2 个 s 点（now-1s、now）
 * - 否则不发
 */
class CruiseFixBuffer {
    private val fixes = ArrayDeque<CruiseFix>()
    /**
     * Starts at Long.MIN_VALUE so any first fix counts as new; clear() resets it so everything can
     * be sent again.
     */
    private var lastSentT: Long = Long.MIN_VALUE

    @Synchronized fun add(f: CruiseFix) {
        fixes.addLast(f)
        while (fixes.size > 4) fixes.removeFirst()
    }

    @Synchronized fun clear() { fixes.clear(); lastSentT = Long.MIN_VALUE }

    @Synchronized fun take(nowWallMs: Long): List<CruiseOutPoint> {
        // Strictly after lastSentT, so no point is sent twice; fixes more than 9 s older than
        // nowWallMs are skipped.
        val fresh = fixes.filter { it.tMs > lastSentT && nowWallMs - it.tMs <= CruiseMath.POINT_MAX_AGE_MS }
        val pts = fresh.takeLast(2)
        val out: List<CruiseOutPoint> = if (pts.isNotEmpty()) {
            pts.map { f ->
                CruiseOutPoint(f, f.tMs, f.speedMS.takeIf { it >= 0 }, repeated = false)
            }
        } else {
            val last = fixes.lastOrNull() ?: return emptyList()
            // A negative (unknown) speed gets no stationary padding.
            if (last.speedMS >= 0 && last.speedMS <= CruiseMath.PARKED_MAX_SPEED_MS) {
                // 近乎静止：补两个 s（间隔 1s）
                listOf(nowWallMs - 1000, nowWallMs)
                    .filter { it > lastSentT }
                    .map { t -> CruiseOutPoint(last, t, 0.0, repeated = true) }
            } else {
                return emptyList()   // 末 fix 在动且无新位置，不补
            }
        }
        // 推进已发时刻（s 补点时也推进）
        out.lastOrNull()?.let { lastSentT = it.t }
        return out
    }
}
