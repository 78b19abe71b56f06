/*
 * Reports whether any enabled provider's last known fix is a recent mock. Each fix's mock flag is
 * combined with its age on the elapsed-realtime clock, and the first match makes the result true.
 */
package cn.galnevia.app.ui.rally

import android.location.Location
import android.os.Build

/**
 * 模拟位置检测：判断系统最近已知位置中是否有 30s 内的模拟位置。
 */
internal object RallyMockSignal {
    const val RECENT_WINDOW_MS = 30_000L

    /** [mock]=该快照被标为模拟（[isMockLocation]），[ageMs]=距「现在」的毫秒差；
     *  取绝对值，差值在 30s 以内（含恰 30s）视为近期模拟。 */
    fun isRecentMock(mock: Boolean, ageMs: Long): Boolean = mock && kotlin.math.abs(ageMs) <= RECENT_WINDOW_MS

    /** 快照是否模拟位置。API 31+ 用 isMock；以下回退 isFromMockProvider。 */
    fun isMockLocation(loc: Location): Boolean =
        if (Build.VERSION.SDK_INT >= 31) loc.isMock else loc.isFromMockProvider

    /** 扫描所有启用的 provider，任一最近已知位置为近期模拟即返回 true。 */
    fun fromSystem(ctx: android.content.Context, nowElapsedNs: Long = android.os.SystemClock.elapsedRealtimeNanos()): Boolean {
        val lm = ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as? android.location.LocationManager
            ?: return false
        return try {
            lm.getProviders(true).any { provider ->
                val loc = lm.getLastKnownLocation(provider) ?: return@any false
                // The nanosecond difference becomes milliseconds: a fix 45_000_000_000 ns before
                // now gives 45_000 ms, outside the window. A later-stamped fix gives a negative
                // age, which abs still accepts.
                isRecentMock(isMockLocation(loc), (nowElapsedNs - loc.elapsedRealtimeNanos) / 1_000_000L)
            }
        } catch (_: RuntimeException) {
            false // 缺权限/provider 异常 → 返回 false
        }
    }
}
