/*
 * Keeps, per account and club, the epoch-millisecond moment a report was made in a private
 * SharedPreferences file; reportedAt reads it back, while mark writes the new time and in the same
 * editor drops every stored time older than ClubContactReportRules.WINDOW before one apply.
 */
package cn.galnevia.app.data

import android.content.Context

import java.time.Instant

/**
 * 「已报告」时刻的本地持久(epoch ms),按 `(account, club)` 分键,未登录归一为 `""`。
 * 使用 SharedPreferences 同步读;写入时顺手清除已过期的键。
 */
object ClubContactReportStore {

    private const val FILE = "wt_club_contact_reported"

    private fun key(accountId: String?, clubId: String): String =
        "${accountId ?: ""}:$clubId"

    /** 上次报告的时刻;未报告返 null。 */
    fun reportedAt(ctx: Context, accountId: String?, clubId: String): Instant? {
        val ms = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(key(accountId, clubId), 0L)
        // getLong defaults to 0, so a missing key reads as never reported, and so does a stored
        // zero or negative value.
        return if (ms > 0L) Instant.ofEpochMilli(ms) else null
    }

    /** 记录报告时刻,并清除所有已过期的键。 */
    fun mark(ctx: Context, accountId: String?, clubId: String, now: Instant = Instant.now()) {
        val sp = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val ed = sp.edit()
        val cutoff = now.minus(ClubContactReportRules.WINDOW).toEpochMilli()
        // Only Long entries are checked; the current key is written afterwards, so it survives
        // even if it was expired.
        sp.all.forEach { (k, v) -> if (v is Long && v < cutoff) ed.remove(k) }
        ed.putLong(key(accountId, clubId), now.toEpochMilli()).apply()
    }
}
