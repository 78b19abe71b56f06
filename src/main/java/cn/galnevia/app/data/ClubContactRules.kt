/*
 * Decides what the contact panel shows for a QR code: qrState maps a ClubContact to None, Valid
 * with an update label, or Expired; hasAnything adds the WeChat id; ownerText builds the owner
 * summary with the days left.
 */
package cn.galnevia.app.data

import java.time.Duration
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.max

/**
 * 联系面板的纯判定:二维码 7 天有效,过期后不显示旧二维码。无 `android.*`,可单测。
 */
object ClubContactRules {

    /** 二维码有效期(天)。 */
    const val VALID_DAYS = 7L
    private const val DAY_S = 86_400L

    /** [c] 的二维码状态(None / Valid / Expired),按 [now] 判。 */
    fun qrState(c: ClubContact, now: Instant): ClubQrState = when {
        // The server flag wins even when qrUrl is null.
        c.qrExpired -> ClubQrState.Expired
        c.qrUrl == null -> ClubQrState.None
        // The test is strictly greater: exactly 604,800 seconds old is still Valid.
        c.qrUpdatedAt != null && Duration.between(c.qrUpdatedAt, now).seconds > VALID_DAYS * DAY_S ->
            ClubQrState.Expired
        else -> {
            // The server's qrDaysAgo is preferred; with no timestamp either, the label reads as
            // today.
            val days = c.qrDaysAgo ?: c.qrUpdatedAt?.let { daysAgo(it, now) } ?: 0
            ClubQrState.Valid(c.qrUrl, updatedText(days))
        }
    }

    /** 是否有可联系的信道(微信号 或 二维码状态非 None)。 */
    fun hasAnything(c: ClubContact, now: Instant): Boolean =
        c.wechatId != null || qrState(c, now) !is ClubQrState.None

    /** [t] 距 [now] 的整天数(0 起)。 */
    fun daysAgo(t: Instant, now: Instant): Int =
        max(0L, Duration.between(t, now).seconds / DAY_S).toInt()

    /** "今天更新" / "X 天前更新"。 */
    fun updatedText(daysAgo: Int): String =
        if (daysAgo <= 0) "今天更新" else "${daysAgo} 天前更新"

    /** 摘要副文案:在效 → "X 天前更新 · N 天后失效";过期 → "已过期,请更新";无 → "还没有上传"。 */
    fun ownerText(updatedAt: Instant?, hasQr: Boolean, now: Instant): String = when {
        !hasQr || updatedAt == null -> "还没有上传"
        Duration.between(updatedAt, now).seconds > VALID_DAYS * DAY_S -> "已过期,请更新"
        else -> {
            // Days left are rounded up, with at least 1: updated 2.5 days ago leaves 4.5, shown as
            // 5; exactly 7 days old leaves 0, shown as 1.
            val refreshIn = max(1, ceil(
                (VALID_DAYS * DAY_S - max(0L, Duration.between(updatedAt, now).seconds)) / DAY_S.toDouble()
            ).toInt())
            "${updatedText(daysAgo(updatedAt, now))} · ${refreshIn} 天后失效"
        }
    }
}
