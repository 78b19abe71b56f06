/*
 * Reads back a recording session log and decides whether that session should resume automatically.
 * parse turns the start line, the point lines and the optional stop text into a PendingSession.
 * shouldAutoResume then checks that session against the current time.
 */
package cn.galnevia.app.data

import kotlin.math.abs

/**
 * 录制会话内部日志。
 *
 * 两段式 NDJSON：
 *  - 首行：录制开始元信息 `{"start":<ms>}`，可带 `"trip"` 标识
 *  - 后续行：逐条 [TrackPoint] JSON
 */
object TrackSessionLog {

    /** 自动续录窗口:上次记录距今在此之内才自动续录。 */
    const val AUTO_RESUME_WINDOW_MS = 30 * 60 * 1000L

    /**
     * 解析两段式日志。首行（开始元信息）读不出 → null；后续坏行逐行静默跳过
     * （避免半截行毒死整段）。[stoppedText] 非 null 即表示已正常 stop，其内容按停止时刻解析，解析不出记 0。
     */
    fun parse(lines: List<String>, stoppedText: String?): PendingSession? {
        val head = lines.firstOrNull() ?: return null
        // Only the first line is searched for start; if it has no digit value there, the whole log
        // is rejected.
        val start = Regex("\"start\"\\s*:\\s*(\\d+)").find(head)?.groupValues?.get(1)?.toLongOrNull()
            ?: return null
        val rows = lines.drop(1)
        val points = buildList {
            rows.forEach { line ->
                if (line.isBlank()) return@forEach
                // Lines that fail to decode are dropped by runCatching, so a truncated last write
                // costs only one point.
                runCatching { add(trackJson.decodeFromString(TrackPoint.serializer(), line)) }
            }
        }
        // Null stop text stays null; text that is present but unparsable becomes 0.
        val stopped = stoppedText?.let { it.trim().toLongOrNull() ?: 0L }
        // 首行自带的会话标识(可缺省)
        val trip = Regex("\"trip\"\\s*:\\s*\"([A-Za-z0-9_-]{1,64})\"").find(head)?.groupValues?.get(1)
        return PendingSession(start, points, stopped, trip)
    }

    /**
     * 开机自动续录判定:正常 stop 过 → 不续;否则以末点时戳为准(没有点时按开始时刻),
     * 距今在窗口内才自动续录。
     */
    fun shouldAutoResume(nowMs: Long, session: PendingSession, windowMs: Long = AUTO_RESUME_WINDOW_MS): Boolean {
        if (session.stopped) {
            return false
        }
        val last = session.points.lastOrNull()?.t ?: session.startMs
        // abs makes timestamps ahead of now count too. Example: a last point 20 minutes ago is
        // within the 30-minute window, so the session resumes.
        return abs(nowMs - last) <= windowMs
    }
}
