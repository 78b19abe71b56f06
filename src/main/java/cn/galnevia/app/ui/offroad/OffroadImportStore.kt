/*
 * Keeps imported offroad route books on disk as one JSON file per id, plus an index file of
 * summaries, and mirrors that index in a Compose state list. All disk access runs under one lock.
 * Save, update and delete write or remove the route file first, then change items and rewrite the
 * index. The indexTrusted flag decides whether the index may be written back: a rebuild that hits
 * an unreadable file keeps the list for display only, and the next save or delete rebuilds again
 * before merging. Callers share one instance through of().
 */
package cn.galnevia.app.ui.offroad

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 越野路书持久化存储（保存为 JSON）。
 *
 * 设计：
 * - **路书 [OffroadImport] 单独一个 `<id>.json`**，存完整全字段
 * - `index.json` 为**摘要索引缓存**（[OffroadImportSummary] 列表），列表无需加载全量路书
 * - JSON 经 kotlinx-serialization 序列化（忽略未知键、写出默认值、省略 null）
 * - 索引丢失/损坏时从各 `<id>.json` 的 [OffroadImport.summary] 重建
 *
 * 写入采用「写临时文件 → 同名 rename」替换，避免留下半份文件。
 */
class OffroadImportStore(private val dir: File) {

    // Compose 状态：摘要列表（按导入时间倒序）。
    var items by mutableStateOf<List<OffroadImportSummary>>(emptyList())
        /**
         * Only this class assigns it. Readers such as contains see the last published list without
         * taking the lock.
         */
        private set

    // 串行化磁盘访问与条目计算。
    private val lock = Any()

    // 索引是否可信：重建时若有路书文件读取失败则为假，此时不写回索引，
    // 直到下一次重建全部读取成功。
    private var indexTrusted = false

    init {
        reload()
    }

    /** 该路书是否已导入。 */
    fun contains(id: String): Boolean = items.any { it.id == id }

    /** 从磁盘读取完整路书；读取或解析失败返回 null。 */
    fun load(id: String): OffroadImport? = synchronized(lock) {
        // A missing file, a read error and malformed JSON all end in null. Ids pass through
        // file(), so "a/b" and "ab" both read ab.json.
        runCatching { json.decodeFromString<OffroadImport>(file(id).readText()) }.getOrNull()
    }

    /** 从磁盘重读索引；索引不可用时从各路书文件重建。 */
    fun reload() {
        synchronized(lock) {
            if (!dir.exists()) {
                items = emptyList()
                indexTrusted = true
                return
            }
            val indexFile = getIndexFile()
            // mapCatching folds read errors and parse errors into one failure, so either one sends
            // control to the rebuild below.
            val parsed = runCatching { indexFile.readText() }
                .mapCatching { json.decodeFromString<List<OffroadImportSummary>>(it) }
                .getOrNull()
            if (parsed != null) {
                // The list is sorted on load too, so an index written in another order still shows
                // newest first.
                items = parsed.sortedByDescending { it.importedAt }
                indexTrusted = true
                return
            }

            // 索引不可用（首次或损坏）→ 从各路书文件重建。单文件读取失败 → 不可信。
            val files = dir.listFiles()
            // listFiles gives null when the directory cannot be listed. items then keeps its
            // previous content, and the index stays untrusted.
            if (files == null) {
                indexTrusted = false
                return
            }
            var readFailed = false
            // Leftover "x.json.tmp" files end in .tmp and are skipped. Files that read but fail to
            // parse are dropped without clearing trust; only read failures do that.
            val walked = files.filter { it.name.endsWith(".json") && it.name != INDEX }
                .mapNotNull { f ->
                    val sz = runCatching { f.readText() }.getOrElse {
                        readFailed = true
                        return@mapNotNull null
                    }
                    runCatching { json.decodeFromString<OffroadImport>(sz).summary }.getOrNull()
                }
            items = walked.sortedByDescending { it.importedAt }
            // 仅全部读取成功时才持久化重建的索引，否则本次仅用于展示。
            indexTrusted = !readFailed
            if (indexTrusted) writeIndex()
        }
    }

    /** 保存（同 [OffroadImport.id] 覆盖）。返回是否成功落盘。 */
    fun save(imp: OffroadImport): Boolean = synchronized(lock) {
        if (!ensureDir()) return false
        if (!writeAtomic(file(imp.id), json.encodeToString(imp))) return false
        // 索引不可信时先从各文件重建完整列表再补写，避免局部补写把其余路书从索引中丢失。
        if (!indexTrusted) reload()
        // For example, items [A(t=5), B(t=3)] plus a saved B with importedAt 9 gives [B(9), A(5)].
        val merged = (items.filter { it.id != imp.id } + imp.summary).sortedByDescending { it.importedAt }
        items = merged
        if (indexTrusted) writeIndex()
        true
    }

    /** 原子更新指定路书：读取 → 应用 [change] → 写回。 */
    fun update(id: String, change: (OffroadImport) -> OffroadImport): OffroadImport? = synchronized(lock) {
        // load and save take the same lock again. JVM monitors are reentrant, so the nested calls
        // do not block.
        val cur = load(id) ?: return null
        val updated = change(cur)
        if (save(updated)) updated else null
    }

    /** 删除一条路书（删文件 + 移除索引）。 */
    fun delete(id: String) {
        synchronized(lock) {
            // The result of delete is not checked, so the entry leaves the list even if the file
            // remains.
            file(id).delete()
            // 同 [save]：索引不可信时先从文件重建。
            if (!indexTrusted) reload()
            items = items.filter { it.id != id }
            if (indexTrusted) writeIndex()
        }
    }

    /** 清空全部越野路书（删除整个存储目录）。 */
    fun purgeAll() {
        synchronized(lock) {
            // Trust is set because a missing directory is the same empty, valid state that reload
            // reports.
            dir.deleteRecursively()
            items = emptyList()
            indexTrusted = true
        }
    }

    private fun getIndexFile(): File = File(dir, INDEX)

    // 文件名只保留字母、数字与 '-'。
    private fun file(id: String): File = File(dir, "${id.filter { it.isLetterOrDigit() || it == '-' }}.json")

    private fun ensureDir(): Boolean = dir.isDirectory || dir.mkdirs()

    /** 写索引。写失败时忽略。 */
    private fun writeIndex() {
        if (!ensureDir()) return
        writeAtomic(getIndexFile(), json.encodeToString(items))
    }

    /**
     * 同目录临时文件 + 同名 rename 替换目标。
     *
     * rename 失败（目标已存在）时先删目标再重试一次。
     */
    private fun writeAtomic(f: File, text: String): Boolean = runCatching {
        // The temp file sits beside the target, so the rename stays in one directory. A second
        // failed rename makes check throw, which runCatching turns into false.
        val tmp = File(f.parentFile, "${f.name}.tmp").apply { writeText(text) }
        if (!tmp.renameTo(f)) {
            f.delete()
            check(tmp.renameTo(f))
        }
    }.isSuccess

    companion object {
        private const val INDEX = "index.json"

        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

        /** 单例，避免多处实例竞争。 */
        @Volatile
        private var instance: OffroadImportStore? = null

        fun of(ctx: Context): OffroadImportStore =
            // 路书 JSON 存于 noBackupFilesDir。
            instance ?: synchronized(this) {
                // The second null check inside synchronized stops two threads that both saw null
                // from each building a store.
                instance ?: OffroadImportStore(
                    File(ctx.applicationContext.noBackupFilesDir, "offroad"),
                ).also { instance = it }
            }

        /** 整目录清除。 */
        fun purgeAll(ctx: Context) {
            // This goes through of(), so it may first create the store and run reload before
            // wiping the directory.
            of(ctx).purgeAll()
        }
    }
}
