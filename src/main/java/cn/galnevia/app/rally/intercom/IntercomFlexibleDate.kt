package cn.galnevia.app.rally.intercom

import java.time.OffsetDateTime

/**
 * Flexible-format 时间解析.
 *
 *   - 数值 epoch: 毫秒 vs 秒, 用 1e12 阈值分界
 *   - ISO 串: 按 OffsetDateTime 解成 epoch ms, 解不了返回 null
 */
object IntercomFlexibleDate {

    /** 把一个 epoch double 安全转成 epoch ms. ≤0 / NaN / Inf 视为无效返回 null. */
    fun fromEpoch(v: Double): Long? {
        // NaN and infinities fail isFinite; zero and negatives are rejected too. Example:
        // 1700000000.5 is below 1e12, so it is read as seconds and becomes 1700000000500 ms.
        if (!v.isFinite() || v <= 0.0) return null
        // 1e12 = 2001-09 的毫秒数. 小于它按秒处理
        return if (v < 1e12) (v * 1000.0).toLong() else v.toLong()
    }

    /**
     * 解一个原始字符串为 epoch ms. 容忍数值(秒 vs 毫秒自动判)或 ISO(OffsetDateTime).
     */
    fun parse(raw: String): Long? {
        val s = raw.trim()
        // Blank or whitespace-only input returns null before either parser runs.
        if (s.isEmpty()) return null
        // 数值优先(秒/毫秒阈值)
        s.toDoubleOrNull()?.let { return fromEpoch(it) }
        // ISO(须带 offset); 解析失败返回 null
        return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
    }
}
