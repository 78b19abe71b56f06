package cn.galnevia.app.data

import android.content.Context

/**
 * Local record, per account, of the order in which this device first saw the
 * rider's badges, newest first.
 */
object RiderBadgeRecents {
    /** First-seen order, newest first. Awarded-now ids not yet in [known] lead. */
    fun merged(earned: List<String>, known: List<String>): List<String> =
        earned.filterNot(known::contains).reversed() + known.filter(earned::contains)

    /**
     * The account is part of the key, so each account on the device keeps its own order.
     */
    private fun key(account: String) = "wt_recent_badges_$account"

    fun known(context: Context, account: String?): List<String> {
        // Without an account nothing is read or written.
        if (account == null) return emptyList()
        // Ids are stored joined by newlines. Empty pieces are dropped, so a saved empty list reads
        // back as empty.
        return context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
            .getString(key(account), null)
            ?.split('\n')?.filter(String::isNotEmpty)
            ?: emptyList()
    }

    fun save(context: Context, account: String?, order: List<String>) {
        if (account == null) return
        // apply() commits in memory at once and writes to disk asynchronously.
        context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
            .edit().putString(key(account), order.joinToString("\n")).apply()
    }
}
