/*
 * Keeps crash reports as JSON files in one directory, set by init or useDirForTest; until then,
 * write returns false, list returns empty and purgeBaiduLeftovers returns 0. Each write goes to a
 * .tmp file, is renamed to its final name, and then trims the directory to the newest MAX_FILES
 * reports. list rebuilds the report index from file names on every call through parse, and pruning
 * and purging work on that list.
 */
package cn.galnevia.app.diag

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * 崩溃落盘目录：filesDir/crash/、文件数上限 20、14 天 TTL。
 * 文件名 {occurredAtMs}_{kind}_{reportId}.json；写入 .tmp→rename。
 */
object CrashStore {
    const val DIR = "crash"
    const val MAX_FILES = 20
    /**
     * 14 days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
     */
    const val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000

    @Volatile private var dir: File? = null

    fun init(ctx: Context) {
        dir = try { File(ctx.filesDir, DIR).also { it.mkdirs() } } catch (_: Throwable) { null }
    }

    internal fun useDirForTest(d: File) { d.mkdirs(); dir = d }

    /** 原子写入（tmp→rename）。rename 失败则清理 tmp。成功 true。 */
    fun write(occurredAtMs: Long, kind: String, reportId: String, json: String): Boolean {
        val d = dir ?: return false
        return try {
            if (!d.exists()) d.mkdirs()
            val name = "${occurredAtMs}_${kind}_$reportId.json"
            val tmp = File(d, "$name.tmp")
            FileOutputStream(tmp).use { it.write(json.toByteArray()) }
            val target = File(d, name)
            // A failed rename deletes the .tmp and returns false. Pruning runs only after a
            // successful rename.
            if (!tmp.renameTo(target)) { tmp.delete(); false } else { pruneToCap(); true }
        } catch (_: Throwable) { false }
    }

    /** 待传清单（按 occurredAtMs 升序）；带解析出的元信息。 */
    fun list(): List<Entry> {
        val d = dir ?: return emptyList()
        val files = d.listFiles() ?: return emptyList()
        // Names that do not end in .json parse to null and are skipped, so .tmp files and other
        // leftovers never appear here.
        return files.mapNotNull { parse(it) }.sortedBy { it.occurredAtMs }
    }

    fun pendingCount(): Int = list().size

    /** FIFO 清理：只保留最新 MAX_FILES 个。 */
    fun pruneToCap() {
        val all = list()
        if (all.size <= MAX_FILES) return
        // For example, 23 reports delete the 3 with the smallest occurredAtMs.
        all.take(all.size - MAX_FILES).forEach { it.file.delete() }
    }

    /**
     * 清扫有效期外文件：保留 occurredAtMs ≥ agreedAtMs 且 ≤14天 的；顺带清理 .tmp 残留。返回删除数。
     */
    fun purgeBefore(agreedAtMs: Long, nowMs: Long): Int {
        var n = 0
        for (e in list()) {
            // With nowMs = 2,000,000,000 and agreedAtMs = 0, a report at 700,000,000 is 1.3e9 ms
            // old, past 1,209,600,000, so it is deleted.
            val keep = e.occurredAtMs >= agreedAtMs && (nowMs - e.occurredAtMs) <= MAX_AGE_MS
            if (!keep && e.file.delete()) n++
        }
        dir?.listFiles()?.filter { it.name.endsWith(".tmp") }?.forEach { it.delete() }
        pruneToCap()
        return n
    }

    private val BAIDU_EXTS = listOf(".txt", ".zip", ".dmp")

    /**
     * 百度遗留判定（仅识别命名，不看内容）：前缀 `{pkg去"_"}_` + 后缀 .txt/.zip/.dmp。
     * 对我方流水名 `{ms}_{kind}_{id}.json` 安全不中招。
     */
    fun isBaiduLeftover(name: String, packageName: String): Boolean {
        val prefix = packageName.replace("_", "") + "_"
        // An empty package name gives the prefix "_" of length 1, which never matches.
        if (prefix.length < 2 || !name.startsWith(prefix)) return false
        return BAIDU_EXTS.any { name.endsWith(it) }
    }

    /**
     * 静默删除百度遗留文件。不碰我方流水 `{ms}_{kind}_{reportId}.json`。返回删除数。
     */
    fun purgeBaiduLeftovers(packageName: String): Int {
        val d = dir ?: return 0
        var n = 0
        d.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            if (parse(f) != null) return@forEach // 我方流水，跳过
            if (isBaiduLeftover(f.name, packageName) && f.delete()) n++
        }
        return n
    }

    class Entry(val file: File, val occurredAtMs: Long, val kind: String, val reportId: String)

    fun parse(f: File): Entry? {
        val core = if (f.name.endsWith(".json")) f.name.removeSuffix(".json") else return null
        /**
         * limit = 3 lets reportId keep underscores but not kind: "1700_crash_a_b" gives ms 1700,
         * kind "crash" and id "a_b".
         */
        val parts = core.split('_', limit = 3)
        if (parts.size != 3) return null
        val ms = parts[0].toLongOrNull() ?: return null
        return Entry(f, ms, parts[1], parts[2])
    }
}
