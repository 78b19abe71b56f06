/*
 * Keeps at most one JPEG per vehicle under filesDir, named by safe(id), and tracks which vehicles
 * have a photo in a Compose state map of version numbers. Edits land in a draft file first, and
 * commit then promotes the draft or deletes the photo before dropping the draft. delete and commit
 * pass a reason to CloudSync.kick, but the Quiet variants do not. Until init sets root, file paths
 * are null, so writes return false or do nothing.
 */
package cn.galnevia.app.data

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

/**
 * 车辆照片本地存储。
 *
 * 每车最多 1 张,落盘到 `filesDir/vehicle-photos/{safe(id)}.jpg`;裁剪时先写草稿 `{safe(id)}.draft.jpg`,
 * [commit] 时转正。[versions] 记录每车的写入版本号,覆盖写会换版本号,供界面刷新。
 */
object VehiclePhotoStore {
    private var root: File? = null

    // 车id → 写入版本号。Compose 可订阅,照片覆盖时自增触发重组。
    private val versions = mutableStateMapOf<String, Int>()
    /**
     * One counter is shared by all vehicles and only grows within a process, so each rewrite gives
     * a vehicle a version it has not had before.
     */
    private var nextVersion = 1

    fun init(context: Context) {
        val dir = File(context.applicationContext.filesDir, PHOTO_DIR)
        root = dir
        // A missing directory lists as null and is treated as empty. Drafts also end in .jpg,
        // which is why the photo filter excludes them. Existing photos take versions in listing
        // order: two photos get 1 and 2, and the next write gets 3.
        val files = dir.listFiles() ?: emptyArray()
        // 冷启动清掉遗留的草稿(上次未确认的残留,保守丢弃)。
        files.filter { it.name.endsWith(DRAFT) }.forEach { it.delete() }
        // 冷启动给已存在的照片登记版本号。
        versions += files
            .filter { it.name.endsWith(".jpg") && !it.name.endsWith(DRAFT) }
            .associate { it.name.removeSuffix(".jpg") to nextVersion++ }
    }

    /**
     * Checks the version map, not the disk, so it reflects init and writes made through this
     * object.
     */
    fun has(id: String): Boolean = safe(id) in versions

    fun version(id: String): Int? = versions[safe(id)]

    /** 该车照片的稳定文件;未 init 时为 null。 */
    fun file(id: String): File? = root?.let { File(it, "${safe(id)}.jpg") }

    /** 裁剪草稿文件;未 [commit] 前的所有写入都只落这里,不碰稳定文件。 */
    fun draftFile(id: String): File? = root?.let { File(it, "${safe(id)}$DRAFT") }

    /**
     * 把新照片写进草稿文件,返回是否成功。
     * 稳定文件一字不动,也不递增版本号。
     */
    fun writeDraft(id: String, bytes: ByteArray): Boolean {
        val f = draftFile(id) ?: return false
        return runCatching { f.parentFile?.mkdirs(); f.writeBytes(bytes) }.isSuccess
    }

    /** 丢草稿。 */
    fun discardDraft(id: String) { draftFile(id)?.delete() }

    /**
     * 提交草稿:replace=true 时草稿 → 稳定文件,版本号自增;草稿缺失则直接返回,保留该车旧照。
     * 否则 remove=true 时删稳定文件。最后丢草稿。
     */
    fun commit(id: String, replace: Boolean, remove: Boolean) {
        val stable = file(id) ?: return
        when {
            replace -> {
                // When replace is set and no draft exists, the method returns here, before the
                // draft is discarded and before the cloud kick.
                val draft = draftFile(id)?.takeIf { it.exists() } ?: return // 草稿丢了 → 不删稳定旧图
                stable.delete()
                // If rename fails, the draft is copied over and deleted instead. The version
                // changes only if that fallback succeeds.
                if (!draft.renameTo(stable)) {
                    runCatching { draft.copyTo(stable, overwrite = true); draft.delete() }
                        .onSuccess { versions[safe(id)] = nextVersion++ }
                } else {
                    versions[safe(id)] = nextVersion++
                }
            }
            remove -> delete(id)
        }
        discardDraft(id) // 无论哪支分支,草稿都不留给下次冷启动清
        if (replace || remove) CloudSync.kick("photo-changed") // 覆盖/移除 → 排一次上云
    }

    /** 写入/覆盖该车照片,不触发上云;成功时版本号自增。 */
    internal fun putQuiet(id: String, data: ByteArray): Boolean {
        val f = file(id) ?: return false
        return runCatching { f.parentFile?.mkdirs(); f.writeBytes(data) }
            .onSuccess { versions[safe(id)] = nextVersion++ }.isSuccess
    }

    /** 删除该车照片 + 草稿,并排一次上云。 */
    fun delete(id: String) {
        deleteQuiet(id)
        CloudSync.kick("photo-changed")
    }

    /** 同 [delete] 但不触发上云。 */
    internal fun deleteQuiet(id: String) {
        file(id)?.delete()
        discardDraft(id)
        versions.remove(safe(id))
    }

    /** `safe(id)` → 指纹 `length:mtime`(不含草稿)。 */
    internal fun fingerprints(): Map<String, String> =
        (root?.listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".jpg") && !it.name.endsWith(DRAFT) }
            .associate { it.name.removeSuffix(".jpg") to "${it.length()}:${it.lastModified()}" }

    /** 清光全部车辆照片。 */
    fun purgeAll() {
        // Deletes every file in the directory, drafts included, not only photos.
        root?.listFiles()?.forEach { it.delete() }
        versions.clear()
    }

    /**
     * 对账删除:文件名对应的 id 不在 keepIds 里即删除,残留草稿一律删除。
     * keepIds 先经 [safe],与文件名一致。
     */
    fun sweep(keepIds: Set<String>) {
        val dir = root ?: return
        // Ids pass through safe so they match file names. For example, id "a/b" keeps file
        // a_b.jpg.
        val keep = keepIds.map { safe(it) }.toSet()
        (dir.listFiles() ?: emptyArray()).forEach { f ->
            val key = f.name.removeSuffix(DRAFT).removeSuffix(".jpg")
            // Stripping the draft suffix first maps both a.draft.jpg and a.jpg to key a. Any other
            // file name is kept whole and is deleted unless it equals a kept key.
            if (f.name.endsWith(DRAFT) || key !in keep) {
                f.delete()
                // Drafts never get a version entry, so only photo removals touch the map.
                if (!f.name.endsWith(DRAFT)) versions.remove(key)
            }
        }
    }

    @androidx.annotation.VisibleForTesting
    internal fun debugPut(id: String, data: ByteArray) {
        val f = file(id) ?: return
        // Uses the same write path as putQuiet, but the result is dropped.
        runCatching { f.parentFile?.mkdirs(); f.writeBytes(data) }.onSuccess { versions[safe(id)] = nextVersion++ }
    }

    // 文件名去掉不安全字符,防路径注入。
    private fun safe(id: String): String = id.replace(Regex("[^A-Za-z0-9_-]"), "_")

    private const val PHOTO_DIR = "vehicle-photos"
    private const val DRAFT = ".draft.jpg"
}
