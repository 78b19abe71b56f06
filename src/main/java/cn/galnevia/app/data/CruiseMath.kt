/*
 * Turns a server cruise tick into display objects and holds related helpers for retry backoff,
 * distance text, heading and the start-exclusion check. view rejects ticks that are not "ok" or
 * are stale, moves server time forward by the tick's age, then builds light, limit and notice,
 * each dropping missing or invalid data, and returns null when none remains.
 */
package cn.galnevia.app.data

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 漫游导览层：纯逻辑，把服务端 tick 转成可展示的 RideCruise。退避、陈旧性、距离格式、
 * 起点排除的判定集中在此；缺失字段一律不渲染。
 */
object CruiseMath {
    /** 退避指数的上限步数 */
    const val BACKOFF_MAX_STEP = 5

    /** 反压指数退避：N 连失败→10s·2^(N−1)，封顶 120s；0→0 即不退避 */
    fun backoffMs(step: Int): Long =
        if (step <= 0) 0L else minOf(120_000L, 10_000L shl minOf(step, BACKOFF_MAX_STEP) - 1)

    /** tick 收到后超过此时长视为陈旧，不再渲染 */
    const val STALE_MS = 6_000L

    /** 单个点的年龄上限 */
    const val POINT_MAX_AGE_MS = 9_000L

    /** 驻车门槛：速度（m/s）低于此视为停车 */
    const val PARKED_MAX_SPEED_MS = 1.0

    /** 起点排除半径的下限（米） */
    const val START_EXCLUSION_MIN_M = 300

    /** 距离：≥1000m 给一位小数公里，否则取整到 50m（<50 钳到 50） */
    fun fmtDist(d: Int): String =
        if (d >= 1000) BigDecimal(d / 1000.0).setScale(1, RoundingMode.HALF_EVEN).toPlainString() + " 公里"
        else "${maxOf(50, d / 50 * 50)} 米"

    /**
     * 通告标题文案：取 " · " 之后的正文。无分隔 → 原样；分隔后为空白也返回原文。
     */
    fun noticeTitle(text: String): String =
        text.substringAfter(" · ", text).ifBlank { text }

    /** 前方通告展示；空文本→null 不渲染 */
    fun notice(n: CruiseNoticeDto?): CruiseNoticeView? {
        // The text is non-empty only when n is non-null, so the n!! below holds.
        val text = n?.text?.trim().orEmpty()
        if (text.isEmpty()) return null
        // Distance example: 1234 m gives "1.2 公里", 120 m gives "100 米".
        return CruiseNoticeView(CruiseIcon.of(n!!.icon), noticeTitle(text), "前方 ${fmtDist(n.distM)}", text)
    }

    /** 现行限速展示（kmh 缺失/非正→null 不渲染） */
    fun limit(l: CruiseLimitDto?): CruiseLimitView? =
        if (l == null || l.kmh <= 0) null else CruiseLimitView(l.kmh, l.moto)

    /**
     * 朝向规整到 0~359 的整数度；null 或非有限数 → null。
     */
    fun wireHeading(deg: Double?): Double? {
        if (deg == null || !deg.isFinite()) return null
        // The floor comes first, and the double modulo brings negatives into range: −90.5 floors
        // to −91, −91 % 360 is −91, and adding 360 then taking % 360 gives 269.
        return ((floor(deg).toInt() % 360 + 360) % 360).toDouble()
    }

    /**
     * 转成展示对象。陈旧/空/未就绪 → null。
     * rxElapsedMs=本次 tick 收到时的 elapsedRealtime；nowElapsedMs=此刻。
     * 此刻的服务端时间 = resp.serverTimeMs + (now-rx)。
     */
    fun view(resp: CruiseTickResp?, rxElapsedMs: Long, nowElapsedMs: Long): RideCruise? {
        if (resp == null || resp.state != "ok") return null
        val age = nowElapsedMs - rxElapsedMs
        // A negative age means the receive time is later than now.
        if (age < 0 || age > STALE_MS) return null  // 陈旧/回拨 → 不渲染
        // Estimated server time now: serverTimeMs 1,000,000 with an age of 2,000 gives 1,002,000,
        // which lamp uses for phase and countdown checks.
        val push = resp.serverTimeMs + age
        val cruise = RideCruise(
            light = light(resp.light, push),
            limit = limit(resp.limit),
            notice = notice(resp.notice),
        )
        // If no part survives, null is returned, so callers get only ticks that have something to
        // render.
        return if (cruise.isEmpty) null else cruise
    }

    /** 当前位置是否在起点排除圈之外；起点缺失时视为不在圈外 */
    fun outsideStart(startLat: Double?, startLon: Double?, lat: Double, lon: Double,
                     exclusionM: Int): Boolean {
        if (startLat == null || startLon == null) return false
        // The radius is never below 300 m, so an exclusionM of 100 still uses 300.
        return TrackMath.haversine(startLat, startLon, lat, lon) > exclusionM.coerceAtLeast(START_EXCLUSION_MIN_M)
    }

    /**
     * Only arrows that resolve to a lamp are kept, ordered by direction enum order; with none
     * left, the whole light and its distance are dropped.
     */
    fun light(l: CruiseLightDto?, serverNowMs: Long): CruiseLightView? {
        val arrows = l?.arrows?.mapNotNull { lamp(it, serverNowMs) }
            ?.sortedBy { it.dir.ordinal } ?: emptyList()
        if (arrows.isEmpty()) return null
        // A non-empty arrow list implies l was non-null.
        return CruiseLightView(l!!.distM, arrows)
    }

    fun lamp(a: CruiseArrowDto, serverNowMs: Long): CruiseLamp? {
        // An unknown direction or colour drops just this arrow.
        val dir = CruiseDir.of(a.dir) ?: return null
        // Phases are scanned in list order, so the first one not yet ended counts as current.
        val cur = a.phases.firstOrNull { it.endsAtMs > serverNowMs } ?: return null  // 全部到期，丢弃
        val color = CruiseColor.of(cur.color) ?: return null
        val ends = cur.countdownEndsAtMs
        // The countdown is rounded up: 2,500 ms left gives 3 s; a missing or passed end time gives
        // null.
        val sec = if (ends != null && ends - serverNowMs > 0) ceil((ends - serverNowMs) / 1000.0).toInt() else null
        return CruiseLamp(dir, a.emph, color, sec)
    }
}
