package cn.galnevia.app.data

import java.time.LocalDate
import java.time.ZoneId

/**
 * 时钟：从这里读"现在"与"今天"的 key。生产下是墙钟；[debugNowMs] 是**进程级**覆盖
 * （@Volatile var），可在**不改墙钟**的情况下模拟时间，进程重启即恢复。无 Android 依赖。
 */
object RideReportClock {
    @Volatile var debugNowMs: Long? = null

    fun nowMs(): Long = debugNowMs ?: System.currentTimeMillis()

    /** 今天的 YYYYMMDD key，默认系统时区。 */
    fun today(zone: ZoneId = ZoneId.systemDefault()): Int = RideReport.dayKey(nowMs(), zone)

    /**
     * YYYYMMDD key 对应那天 21:00 的时刻 ms。
     * 无效日期不崩：LocalDate.of 会抛，用 runCatching 收成 null。
     */
    fun at21(k: Int, zone: ZoneId = ZoneId.systemDefault()): Long? =
        runCatching {
            // Splits as year k/10000, month k/100%100, day k%100; a key of 0 throws and becomes
            // null.
            LocalDate.of(k / 10000, k / 100 % 100, k % 100).atTime(21, 0)
                .atZone(zone).toInstant().toEpochMilli()
        }.getOrNull()
}
