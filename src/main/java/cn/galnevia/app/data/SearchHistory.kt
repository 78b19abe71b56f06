/*
 * Stores recent destination entries as one JSON array string under a single preferences key, which
 * all() decodes, record() rewrites and purgeAll() removes.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** 本地搜索记录。最多保留最近 10 条,按名称去重 + 最新在前。
 *  持久化到 SharedPreferences(使用前需调用 [init])。 */
object SearchHistory {
    private const val KEY = "wt_dest_history"
    /**
     * Until init runs, all() returns an empty list through runCatching, but record() fails at
     * prefs.edit().
     */
    private lateinit var prefs: SharedPreferences
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Entry(val name: String, val lat: Double, val lon: Double)

    fun init(context: Context) {
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
    }

    fun all(): List<Entry> = runCatching {
        json.decodeFromString<List<Entry>>(prefs.getString(KEY, "[]") ?: "[]")
    }.getOrDefault(emptyList())

    fun record(entry: Entry) {
        // Example: recording A onto [B, A, C] yields [A, B, C], and the list keeps the new entry's
        // coordinates.
        val next = (listOf(entry) + all().filterNot { it.name == entry.name }).take(10)
        prefs.edit().putString(KEY, json.encodeToString(next)).apply()
    }

    // 删除全部历史地点记录;init() 尚未调用时静默忽略。
    fun purgeAll() {
        if (!this::prefs.isInitialized) return
        prefs.edit().remove(KEY).apply()
    }
}
