/*
 * Keeps a queue of pending share-off requests for rides. The queue is stored as one JSON list in
 * SharedPreferences and mirrored in a Compose state cache, and flush resends it. Call init first:
 * until then prefs is null, so nothing is read or written and the queue exists only in memory.
 * flush holds a Mutex while it drops expired entries, sends the rest, and decides from each HTTP
 * result whether an entry stays queued.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * 离队「关共享」的持久化出发箱：待发的 share-off 请求落盘保存，由 [flush] 补发。
 *
 * 模块级单例 + SharedPreferences，App 重启仍在；[flush] 由 Mutex 串行。
 */
object RallyShareOffOutbox {

    @Serializable
    data class Entry(
        val rideId: String,
        val accountId: String? = null,
        val queuedAt: Long = 0L,
    )

    private const val KEY = "wt.rally.shareoff.v1"
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms, which is 48 hours.
     */
    private const val MAX_AGE_MS = 48 * 60 * 60 * 1000L
    private var prefs: SharedPreferences? = null
    private val json = Json { ignoreUnknownKeys = true }
    private val listSer by lazy { ListSerializer(Entry.serializer()) }

    /**
     * Null means the list has not been loaded yet. getEntries fills it on first use, and init
     * resets it so the list is read again from the new prefs.
     */
    private var cache by mutableStateOf<List<Entry>?>(null)
    private val flushLock = Mutex()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        cache = null
    }

    private fun getEntries(): List<Entry> {
        cache?.let { return it }
        // A missing key and JSON that fails to decode both give an empty list, so the next save
        // overwrites the unreadable data.
        val loaded = prefs?.getString(KEY, null)?.let { runCatching { json.decodeFromString(listSer, it) }.getOrNull() }
            .orEmpty()
        cache = loaded
        return loaded
    }

    private fun save(list: List<Entry>) {
        cache = list
        prefs?.edit()?.putString(KEY, json.encodeToString(listSer, list))?.apply()
    }

    fun enqueue(rideId: String, accountId: String?) {
        val e = Entry(rideId, accountId, System.currentTimeMillis())
        // The new entry goes first and replaces any older entry for the same ride. For example,
        // enqueueing r1 onto [r1(old), r2] gives [r1(new), r2].
        save(listOf(e) + getEntries().filter { it.rideId != rideId })
    }

    fun contains(rideId: String): Boolean = getEntries().any { it.rideId == rideId }

    fun remove(rideId: String) {
        val cur = getEntries()
        val next = cur.filter { it.rideId != rideId }
        // Writes only when an entry was actually removed, so an unknown rideId causes no prefs
        // write.
        if (next.size != cur.size) save(next)
    }

    /**
     * 串行补发。[onlyRideId] 非空时只重试该车队；
     * 返回 true=该范围已无待发，false=留箱待重试。
     */
    suspend fun flush(onlyRideId: String? = null): Boolean = flushLock.withLock {
        val aid = ProfileStore.accountId
        val now = System.currentTimeMillis()
        // TTL 丢弃：入队超过 MAX_AGE_MS 的条目不再补发。
        val live = getEntries().filter { now - it.queuedAt <= MAX_AGE_MS }
        // An entry queued 49 hours ago has now − queuedAt above MAX_AGE_MS, so it is dropped and
        // the shorter list is saved.
        if (live.size != getEntries().size) save(live)
        // 无待发或未登录时不发请求，直接返回当前确认状态。
        if (live.isEmpty()) return isSettled(onlyRideId)
        if (!ProfileStore.isLoggedIn) return isSettled(onlyRideId)

        for (e in live) {
            if (onlyRideId != null && e.rideId != onlyRideId) continue
            // 跳过其他账号入队的条目
            if (e.accountId != null && aid != null && e.accountId != aid) continue
            val result = runCatching { Api.service.rallyShareOff(e.rideId, RallyShareBody(false)) }
            val err = result.exceptionOrNull()
            if (err == null) {
                remove(e.rideId)
            } else {
                val http = err as? HttpException
                val code = http?.code()
                when (code) {
                    // Returns at once, leaving this entry and all later ones queued.
                    401 -> return isSettled(onlyRideId) // 留箱并结束本轮
                    404, 410 -> remove(e.rideId) // 丢弃不重试
                    else -> {} // 其他失败：留箱待重试
                }
            }
        }
        // When onlyRideId is set, true means only that ride has left the queue; other rides may
        // still be pending.
        isSettled(onlyRideId)
    }

    /** 已确认=无待发；scoped 只看该队是否还在箱。 */
    private fun isSettled(scoped: String?): Boolean =
        if (scoped != null) getEntries().none { it.rideId == scoped } else getEntries().isEmpty()

    /** 清空全部待发条目（内存与持久化）。 */
    fun purgeAll() {
        // Sets the cache to an empty list instead of null, so later reads return empty without
        // reading prefs.
        cache = emptyList()
        prefs?.edit()?.remove(KEY)?.apply()
    }
}
