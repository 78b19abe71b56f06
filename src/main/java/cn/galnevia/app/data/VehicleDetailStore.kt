/*
 * Stores one JSON-encoded VehicleDetail per vehicle id through a key-value backing that stays null
 * until init or attachForTest sets it. Before that, get returns null and every other call does
 * nothing. put and get share one Json config, put turns a blank detail into a removal, and sweep
 * and purgeAll remove keys in bulk.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import kotlinx.serialization.json.Json

/**
 * 本地明细暂存 —— 每车一份 [VehicleDetail] JSON,键 = 车辆 id,独立文件 `galnevia_vehicle_details`。
 */
object VehicleDetailStore {

    private const val PREFS_NAME = "galnevia_vehicle_details"

    /** 同步 KV 适配层(默认 SharedPreferences;单测用内存实现,不依赖 Android)。 */
    @VisibleForTesting
    interface Backing {
        fun get(key: String): String?
        fun put(key: String, value: String)
        fun remove(key: String)
        fun keys(): Set<String>
    }

    private var backing: Backing? = null

    /**
     * Decoding skips unknown keys, so stored JSON carrying fields that VehicleDetail lacks still
     * loads. Default values are always written out in full.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** 挂上 SharedPreferences 后端。 */
    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        backing = object : Backing {
            override fun get(key: String): String? = prefs.getString(key, null)
            override fun put(key: String, value: String) {
                // apply() updates the in-memory prefs at once and writes to disk in the
                // background, so a get right after sees the new value.
                prefs.edit().putString(key, value).apply()
            }

            override fun remove(key: String) {
                prefs.edit().remove(key).apply()
            }

            // Copies the current keys into a new set, which sweep and purgeAll then iterate while
            // removing entries.
            override fun keys(): Set<String> = prefs.all.keys.toSet()
        }
    }

    /** 单测注入内存后端(也用于绕开 Android 直接测逻辑)。 */
    @VisibleForTesting
    internal fun attachForTest(b: Backing?) {
        backing = b
    }

    /** 读某车明细;无后端/无记录/损坏 JSON 返回 null(损坏静默回退,不崩)。 */
    fun get(id: String): VehicleDetail? {
        val raw = backing?.get(id) ?: return null
        return runCatching { json.decodeFromString(VehicleDetail.serializer(), raw) }.getOrNull()
    }

    /** 写某车明细;全空即等同无记录(清掉该车,不留空 JSON)。 */
    fun put(id: String, detail: VehicleDetail) {
        val b = backing ?: return
        if (detail.isBlank) b.remove(id) else b.put(id, json.encodeToString(VehicleDetail.serializer(), detail))
    }

    /** 删某车明细。 */
    fun delete(id: String) {
        backing?.remove(id)
    }

    /** 按有效 id 清扫孤儿:只保留 `keepIds` 里的车。 */
    fun sweep(keepIds: Set<String>) {
        val b = backing ?: return
        // An empty keepIds removes every stored detail.
        b.keys().filter { it !in keepIds }.forEach { b.remove(it) }
    }

    /** 清光。 */
    fun purgeAll() {
        backing?.keys()?.forEach { backing?.remove(it) }
    }
}
