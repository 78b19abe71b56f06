/*
 * Decides whether a saved navigation seed may be resumed, and edits the seed's via points and end
 * point, all as functions that return results and never mutate the seed. verdict runs preVerdict
 * first: stale window, then account mismatch, then removal from recents after the seed was saved.
 * Only when none of these hit does it check the distance to the end. markPassed, withEnd and
 * restoreEnd return copies, so the caller must keep the returned seed. withEnd stores the trip end
 * only once, so restoreEnd brings back the first end even after several replacements.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.GatePt
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.TrackMath
import java.util.Locale
import kotlin.math.abs

/**
 * 断点续骑判定（纯函数，可测，零 Android 依赖）。
 *
 * 「被杀/重开/重启后能从上次位置继续导航」只在 ≤ WINDOW_MS 的短离开内生效，
 * 且防误恢复，满足任一则不 offer：
 *  - 过期（alive/savedAt 距今 > 30 min）/ 换账号 / 手动结束导航 / 快到终点
 */
object NaviResumeRules {

    /** 30 分钟短离开窗口：超过视为重新出发，不续骑。 */
    const val WINDOW_MS = 30 * 60_000L

    /** 离终点 ≤ 200m 视为将到，不 offer 续骑。 */
    const val NEAR_END_M = 200.0

    /**
     * 「用户主动从最近任务移除应用」的判定参数：
     * - reason：退出原因码须等于 EXIT_USER_REQUESTED；
     * - description：退出说明去空白、转小写后须以 REMOVE_TASK_DESC 开头。
     */
    const val EXIT_USER_REQUESTED = 10
    /**
     * Prefix match after trim and lowercase, so "  Remove Task #3" matches but "task removed" does
     * not.
     */
    const val REMOVE_TASK_DESC = "remove task"

    /** 续骑判定结果。 */
    enum class Verdict { RESUME, STALE, OTHER_ACCOUNT, USER_ENDED, NEAR_END }

    /** seed 是否仍在窗口内：取 alive/savedAt 中较晚者与 nowMs 比较。 */
    fun fresh(seed: NaviResumeSeed, nowMs: Long, windowMs: Long = WINDOW_MS): Boolean =
        abs(nowMs - maxOf(seed.aliveAtMs, seed.savedAtMs)) <= windowMs

    /**
     * 判定 seed 属「待续骑」的哪种结果。
     * 优先序：过期 → 换账户 → 用户结束 → 近终点 → 待续骑。
     */
    fun verdict(
        seed: NaviResumeSeed,
        nowMs: Long,
        owner: String,
        hereLat: Double,
        hereLon: Double,
    ): Verdict {
        // No exit mark is passed here, so only STALE or OTHER_ACCOUNT can come back from this
        // call.
        preVerdict(seed, nowMs, owner)?.let { return it }
        // Measures to the current end, which after withEnd is the replaced end, not the trip end.
        if (TrackMath.haversine(hereLat, hereLon, seed.endLat, seed.endLon) <= NEAR_END_M) {
            return Verdict.NEAR_END
        }
        return Verdict.RESUME
    }

    /** 不依赖当前位置的前置判定：过期 → 换账户 → 用户结束；都不命中返回 null。 */
    fun preVerdict(
        seed: NaviResumeSeed,
        nowMs: Long,
        owner: String,
        lastExit: ExitMark? = null,
    ): Verdict? {
        // abs makes a clock that moved back by more than the window stale too; saved at 0 and now
        // at 31 min gives 1,860,000 > 1,800,000, so STALE.
        if (!fresh(seed, nowMs)) return Verdict.STALE
        if (seed.owner != owner) return Verdict.OTHER_ACCOUNT
        // The exit must be at or after savedAtMs; an exit older than the last save is ignored.
        if (endedByUser(seed, lastExit)) return Verdict.USER_ENDED
        return null
    }

    /**
     * 系统标记的「用户从最近任务移除应用」退出：reason == EXIT_USER_REQUESTED
     * 且说明以「remove task」开头。
     */
    fun removedFromRecents(reason: Int?, description: String?): Boolean =
        reason == EXIT_USER_REQUESTED &&
            description?.trim()?.lowercase(Locale.ROOT)?.startsWith(REMOVE_TASK_DESC) == true

    /** 上次退出是否为用户从最近任务移除，且发生在 seed 保存之后。 */
    fun endedByUser(seed: NaviResumeSeed, lastExit: ExitMark?): Boolean =
        lastExit != null && removedFromRecents(lastExit.reason, lastExit.description) && lastExit.atMs >= seed.savedAtMs

    /** 取消窗口剩余毫秒（纯），限定在 0..CANCEL_WINDOW_MS。 */
    fun cancelWaitMs(shownAtMs: Long, nowMs: Long): Long =
        (CANCEL_WINDOW_MS - (nowMs - shownAtMs)).coerceIn(0, CANCEL_WINDOW_MS)

    /** 关键经过点命中阈值（≤300m 视为已过）。 */
    const val VIA_PASSED_M = 300.0

    /** 自动取消窗口：3s。 */
    const val CANCEL_WINDOW_MS = 3_000L

    /** 取最后一个命中（≤300m）的未过 via，把它及之前所有未过的 via 标 passed。纯函数。 */
    fun markPassed(seed: NaviResumeSeed, lat: Double, lon: Double): NaviResumeSeed {
        // Scanning the whole list keeps the last matching index, so a later via wins over an
        // earlier one.
        var best = -1
        seed.via.forEachIndexed { i, v ->
            if (!v.passed && TrackMath.haversine(lat, lon, v.lat, v.lon) <= VIA_PASSED_M) best = i
        }
        // When no unpassed via is within 300 m, the same seed instance is returned.
        if (best < 0) return seed
        // Vias before the hit that were never reached are also marked; with A 500 m, B 100 m and C
        // 400 m away, best is 1, so A and B become passed and C does not.
        val updated = seed.via.mapIndexed { i, v ->
            if (i <= best && !v.passed) v.copy(passed = true) else v
        }
        return seed.copy(via = updated)
    }

    /** 关键经过点：优先 plan.keyVia，缺省用 fallbackVia，再经 [MotoGateStore.capVia] 处理。 */
    fun keyViaOf(plan: SegmentPlan, fallbackVia: List<AiPlanPt>): List<GatePt> =
        MotoGateStore.capVia(plan.keyVia ?: fallbackVia).map { GatePt(it.lat, it.lon) }

    /** 命中判定用的真途经点 = [NaviResumeSeed.keyVia]。纯函数，可测。 */
    fun tripViaOf(seed: NaviResumeSeed): List<GatePt> = seed.keyVia

    /**
     * 替换 seed 当前终点 [NaviResumeSeed.endLat]/[NaviResumeSeed.endLon]/[NaviResumeSeed.endName]
     * （名称去空白，空则为 null），同时在兜底键未记录时把原终点存入
     * [NaviResumeSeed.tripEndLat]/[NaviResumeSeed.tripEndLon]。纯函数，可测。
     */
    fun withEnd(seed: NaviResumeSeed, lat: Double, lon: Double, name: String): NaviResumeSeed = seed.copy(
        endLat = lat,
        endLon = lon,
        endName = name.trim().ifEmpty { null },
        tripEndLat = seed.tripEndLat ?: seed.endLat,
        tripEndLon = seed.tripEndLon ?: seed.endLon,
    )

    /**
     * 把 [NaviResumeSeed.tripEndLat]/[NaviResumeSeed.tripEndLon] 兜底键回写到 endLat/endLon，
     * 并清空 endName 与兜底键；兜底键缺失则原样返回。纯函数，可测。
     */
    fun restoreEnd(seed: NaviResumeSeed): NaviResumeSeed {
        // Both trip keys are needed; if either is null the seed comes back unchanged, end
        // included.
        val ty = seed.tripEndLat ?: return seed
        val tx = seed.tripEndLon ?: return seed
        return seed.copy(endLat = ty, endLon = tx, endName = null, tripEndLat = null, tripEndLon = null)
    }

    /** 从 seed.via 中取「尚未 passed」的剩余经过点。纯 map。 */
    fun remainingVia(seed: NaviResumeSeed): List<AiPlanPt> =
        seed.via.filter { !it.passed }.map { AiPlanPt(it.lat, it.lon, it.name) }
}
