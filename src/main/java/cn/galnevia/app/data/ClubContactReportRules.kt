package cn.galnevia.app.data

import java.time.Duration
import java.time.Instant

/**
 * 「已报告」24 小时固定窗口的纯判定。无 `android.*`,可被纯 JUnit 测。
 *
 * 规则:
 *  - 24 小时从点击时刻起算,不滑动,过期后恢复初始状态。
 *  - 窗口内且二维码未在点击后更新 → true;否则(未点 / 窗口过期 / 点击后已更新)→ false。
 *  - [qrUpdatedAt] 为 null → 视作未更新,窗口内按时间返 true。
 */
object ClubContactReportRules {

    val WINDOW: Duration = Duration.ofHours(24)

    fun isReported(reportedAt: Instant?, now: Instant, qrUpdatedAt: Instant?): Boolean {
        if (reportedAt == null) return false
        val age = Duration.between(reportedAt, now)
        // The window is half-open, so exactly 24 hours counts as expired. A reportedAt later than
        // now also resets the state.
        if (age.isNegative || age >= WINDOW) return false                     // 时间倒退 / 过期 → 恢复提示
        // Only a strictly later update clears the report. An update at the same instant keeps it.
        if (qrUpdatedAt != null && qrUpdatedAt.isAfter(reportedAt)) return false  // 点击后已更新 → 恢复提示
        return true
    }
}
