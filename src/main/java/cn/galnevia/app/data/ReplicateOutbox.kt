/*
 * Keeps a per-account queue of route replicate reports in shared preferences and replays them to
 * the server later. enqueue and drop rewrite the whole JSON list under one lock, so each
 * read-modify-write starts from the latest stored list. flush walks a snapshot in order, removing
 * entries that succeeded or got a non-retryable client error, and stops at the first retryable
 * failure.
 */
package cn.galnevia.app.data

import android.content.Context
import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * 「路线复刻计数」补报队列。
 * 队列存 SharedPreferences(wt_replicate_outbox)，每条记下 owner(账号)与路线，最多保留 CAP 条。
 * 补报按序逐条重放：成功或永久性 4xx 出队，401/其它失败则停下、留待下次。
 */
object ReplicateOutbox {
    private const val PREFS = "galnevia"
    private const val KEY = "wt_replicate_outbox"
    private const val CAP = 50
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Held only by enqueue and drop; flush reads its snapshot without it.
     */
    private val lock = Any() // read-modify-write 串行

    /**
     * owner defaults to empty so an entry stored without it still decodes, and an empty owner
     * passes the account check in flush.
     */
    @Serializable
    private data class Entry(val owner: String = "", val routeId: String)

    /** 入队一条路线(同路线同 owner 去重,只保留最近 CAP 条) */
    fun enqueue(ctx: Context, routeId: String) {
        if (routeId.isBlank()) return
        val entry = Entry(ProfileStore.accountId.orEmpty(), routeId)
        synchronized(lock) {
            // Removing the matching entry before appending moves a repeat to the tail instead of
            // duplicating it.
            val now = read(ctx).filterNot { it.routeId == entry.routeId && it.owner == entry.owner }
            // With 50 entries stored, a new one makes 51 and takeLast drops the oldest.
            write(ctx, (now + entry).takeLast(CAP))
        }
    }

    private fun write(ctx: Context, items: List<Entry>) = ctx.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(KEY, json.encodeToString(ListSerializer(Entry.serializer()), items)).apply()

    /**
     * Unreadable stored JSON yields an empty list, which the next write then replaces.
     */
    private fun read(ctx: Context): List<Entry> = runCatching {
        json.decodeFromString(
            ListSerializer(Entry.serializer()),
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        )
    }.getOrDefault(emptyList())

    private fun drop(ctx: Context, e: Entry) = synchronized(lock) {
        // Rereads storage so entries enqueued during flush survive, and removes every entry equal
        // to e.
        write(ctx, read(ctx).filterNot { it == e })
    }

    private enum class Outcome { DONE, DROP, STOP }

    /**
     * 逐条重放入队的复刻补报(顺序 + 停在首个需重试的失败)。
     * 不属于当前账号的条目直接丢弃。
     */
    suspend fun flush(ctx: Context) {
        if (!ProfileStore.isLoggedIn()) return
        val me = ProfileStore.accountId.orEmpty()
        val queue = read(ctx)
        if (queue.isEmpty()) return
        val nick = ProfileStore.nickname
        for (e in queue) {
            if (e.owner.isNotEmpty() && me.isNotEmpty() && e.owner != me) { drop(ctx, e); continue } // 别人的队,本号永不补报 → 丢
            val outcome = try {
                Api.service.replicateRoute(e.routeId, ReplicateBody(nick))
                Outcome.DONE
            } catch (ex: Exception) {
                val code = (ex as? HttpException)?.code()
                when {
                    code == null || code == 401 -> Outcome.STOP
                    // For example, 404 drops the entry, while 408, 429, 5xx, 401 or a non-HTTP
                    // exception stops the loop and keeps it and all later entries.
                    code in 400..499 && code != 408 && code != 429 -> Outcome.DROP
                    else -> Outcome.STOP
                }
            }
            if (outcome == Outcome.STOP) break
            drop(ctx, e) // DONE 与 DROP 都出队
        }
        val left = read(ctx).size
        if (left > 0) Log.i("galnevia", "复刻计数补报:还剩 $left 条待补")
    }

    /** 清空整个补报队列 */
    fun purgeAll(ctx: Context) = ctx.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
}
