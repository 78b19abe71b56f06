package cn.galnevia.app.data

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * 命令词配额天界锁 —— 配额天按 Asia/Shanghai 定。纯逻辑（JVM 可测）+ 可选持久化。
 *
 * 锁的语义：
 * - 记的是最后一次**归属于今日/今账号**的拒绝。该锁天已过去、或换了账号 → 下次
 *   [blocks] 判为未锁，不会永久卡死；
 * - 同账号同日 → 仍照常拦。
 */
object VoiceQuotaDay {
    private const val KEY_DAY = "wt_voice_quota_day"
    private const val KEY_LOCAL_DAY = "wt_voice_quota_local_day"
    private const val KEY_UID = "wt_voice_quota_uid"
    private const val KEY_MSG = "wt_voice_quota_msg"

    // 配额天界按 Asia/Shanghai 计。
    private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    /** Asia/Shanghai 下 [now] 所在日期，格式 yyyy-MM-dd。 */
    fun dayOf(now: Instant): String = now.atZone(ZONE).toLocalDate().toString()

    /**
     * 纯判定：是否被天界锁拦下。
     * 成立条件 = 记录了**归属于今日**的拒绝（上游天 [serverDay]==[today] 且本地记录日
     * [localDay]==[today]）且 [storedUid]==[uid]（换号即 false，那是另一份配额）。
     * 记录为空 / 已过天 / 换号 → false（非锁）。
     *
     * 同时要求 [localDay]：仅看 [serverDay] 时，跨天后仍可能沿用旧的归属天；加上写锁时的本地日，
     * 本地翻天（[dayOf] 变了）即自愈。无 [localDay] 的记录不拦。
     */
    fun blocks(serverDay: String?, localDay: String?, storedUid: String?, today: String, uid: String?): Boolean {
        // A record missing either day never blocks, so the lock cannot outlive its day.
        if (serverDay.isNullOrEmpty() || localDay.isNullOrEmpty()) return false
        // record stores a null uid as an empty string, so a null uid matches only a lock recorded
        // with a null or empty uid.
        return serverDay == today && localDay == today && storedUid != null && storedUid == (uid ?: "")
    }

    /**
     * 拒绝分支写锁。[serverDay] 为拒绝归属天。
     * [localDay] 为写锁时刻的**本地**日（默认 [dayOf] now；注入点供单测稳定）。
     */
    fun record(
        ctx: Context,
        uid: String?,
        msg: String,
        serverDay: String,
        localDay: String = dayOf(Instant.now()),
    ) {
        // One edit writes all four keys together, and apply persists them asynchronously.
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit()
            .putString(KEY_DAY, serverDay)
            .putString(KEY_LOCAL_DAY, localDay)
            .putString(KEY_UID, uid ?: "")
            .putString(KEY_MSG, msg)
            .apply()
    }

    /**
     * 拒绝的归属天：能把 [httpDate]（RFC 1123 格式的 HTTP 日期）解析出来就取其 Asia/Shanghai 日期，
     * 否则（为空或解析失败）退回发起请求时的日 [sentDay]。
     */
    fun rejectedDay(httpDate: String?, sentDay: String): String {
        val true_ = httpDate?.let {
            // The parsed time is shifted to Asia/Shanghai first, so 16:30 GMT counts as the next
            // day there.
            runCatching { dayOf(ZonedDateTime.parse(it.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()) }.getOrNull()
        }
        return true_ ?: sentDay
    }

    /**
     * 若当前天已被锁，返回记录下的拦截文案；否则 null。
     * 返回非 null → 调用方直接按配额用尽处理、不发请求。
     */
    fun blockedMessage(ctx: Context, uid: String?, now: Instant = Instant.now()): String? {
        val sp = ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // A missing or blank message means no lock, whatever the day and uid keys hold.
        val msg = sp.getString(KEY_MSG, null)?.takeIf { it.isNotBlank() } ?: return null
        return if (blocks(sp.getString(KEY_DAY, null), sp.getString(KEY_LOCAL_DAY, null), sp.getString(KEY_UID, null), dayOf(now), uid)) msg else null
    }

    /** 手动清除锁记录（正常靠翻天自动失效）。 */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit()
            .remove(KEY_DAY).remove(KEY_LOCAL_DAY).remove(KEY_UID).remove(KEY_MSG).apply()
    }
}
