/*
 * Keeps each trip's photos on disk under filesDir/trip-photos/<tripId>/<stamp>.jpg, and marks each
 * photo saved to the album with an empty <stamp>.album beside it. init must run first: until then
 * root is null, so list returns empty and add returns null. Camera shots flow from
 * ingestCameraShot into add, and every change bumps revision so Compose recomposes. Trip ids
 * passed to hold are protected from prune until release.
 */
package cn.galnevia.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Collections

/**
 * 行程照片的本地存储:每趟一个目录,文件名为毫秒时间戳 .jpg,
 * 已存到相册的照片用同名 .album 空文件标记。
 */
object TripPhotoStore {

    private const val DIR = "trip-photos"

    /**
     * Null until init or initForTest, and every path lookup depends on it.
     */
    private var root: File? = null

    /** Compose 观察用:存/删后递增 */
    var revision by mutableIntStateOf(0)
        private set

    fun init(context: Context) {
        val dir = File(context.applicationContext.filesDir, DIR)
        root = dir
        // Runs before the cleanup because cleanCameraTemp's default protectName reads
        // PendingCameraShot.peek(), which keeps a not-yet-ingested shot from being deleted.
        PendingCameraShot.init(context)
        val cache = context.applicationContext.cacheDir
        cleanCameraTemp(cache)
    }

    /**
     * 删除 cache/camera 下过期的相机临时文件;protectName 指向的待入库文件不删。
     */
    internal fun cleanCameraTemp(cacheDir: File, nowMs: Long = System.currentTimeMillis(), protectName: String? = PendingCameraShot.peek()?.fileName) {
        // A missing camera directory gives null, so nothing happens. A file whose lastModified
        // reads as 0 looks very old and is deleted.
        File(cacheDir, "camera").listFiles()?.forEach { f ->
            if (f.name != protectName && TripPhotoRules.isStaleCameraTemp(nowMs - f.lastModified())) f.delete()
        }
    }

    /**
     * 相机拍照入库:在锁内校验行程与槽位,压缩后落盘;
     * 临时文件无论结果如何都会删除。
     */
    fun ingestCameraShot(
        tripId: String?,
        file: File,
        tripExists: (String) -> Boolean = { true },
        normalize: (ByteArray) -> ByteArray? = TripPhotoCodec::normalize,
    ): CameraIngestResult {
        synchronized(cameraLock) {
            try {
                // Outcomes are checked in order: NO_FILE, then TRIP_GONE, then FULL, then
                // BAD_IMAGE, then ADDED.
                if (file.exists() && file.length() != 0L) {
                    if (TripPhotoRules.isValidTripId(tripId) && tripExists(tripId!!)) {
                        // Checked before normalize, so a full trip skips decoding entirely.
                        if (TripPhotoRules.isFull(count(tripId))) return CameraIngestResult(CameraIngest.FULL)
                        val jpeg = normalize(file.readBytes()) ?: return CameraIngestResult(CameraIngest.BAD_IMAGE)
                        // add also returns null when root is unset, the slot filled meanwhile, or
                        // the rename failed; all of these are reported as BAD_IMAGE.
                        val ph = add(tripId, jpeg) ?: return CameraIngestResult(CameraIngest.BAD_IMAGE)
                        return CameraIngestResult(CameraIngest.ADDED, ph)
                    }
                    return CameraIngestResult(CameraIngest.TRIP_GONE)
                }
                return CameraIngestResult(CameraIngest.NO_FILE)
            } catch (e: Exception) {
                // Exceptions from tripExists or normalize are caught here as well.
                return CameraIngestResult(CameraIngest.BAD_IMAGE)
            } finally {
                // Runs in every branch, ADDED included, so the temp file never outlives the call.
                file.delete()
            }
        }
    }

    /** 取出待处理的拍照记录并入库,处理后清除该记录;没有待处理记录时返回 null */
    fun recoverPendingCameraShot(
        cameraDir: File,
        tripExists: (String) -> Boolean,
        normalize: (ByteArray) -> ByteArray? = TripPhotoCodec::normalize,
    ): CameraIngestResult? {
        val p = PendingCameraShot.peek() ?: return null
        val r = ingestCameraShot(p.tripId, File(cameraDir, p.fileName), tripExists, normalize)
        // Reached whatever the outcome; by now the temp file has already been deleted by
        // ingestCameraShot.
        PendingCameraShot.clearIf(p.fileName)
        return r
    }

    /** 只保存「尚未到相册」的照片,成功的打上标记;返回待存张数与失败张数 */
    fun saveUnsavedToAlbum(tripId: String?, save: (Photo) -> Boolean): AlbumSaveResult {
        // Snapshot taken once. Example: with 5 unsaved photos and 2 failing saves the result is
        // (5, 2), and the failures are not retried.
        val unsaved = list(tripId).filter { !it.savedToAlbum }
        var failed = 0
        for (photo in unsaved) {
            if (save(photo)) markSavedToAlbum(photo) else failed++
        }
        return AlbumSaveResult(unsaved.size, failed)
    }

    /**
     * The set is synchronized, but iterating it still needs its lock, so prune copies it inside
     * synchronized(held).
     */
    private val held: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Serializes camera ingests so the FULL check and the add of one shot don't interleave with
     * another.
     */
    private val cameraLock = Any()

    /** 测试用:换根目录并清空 hold */
    internal fun initForTest(dir: File) { root = dir; held.clear() }

    /** 标记行程仍在使用中,prune 时不删其目录 */
    fun hold(tripId: String) { if (tripId.isNotEmpty()) held.add(tripId) }
    /** 取消 hold */
    fun release(tripId: String) { held.remove(tripId) }

    /**
     * Invalid ids map to null, so no path is ever built outside root.
     */
    private fun tripDir(tripId: String?): File? {
        val r = root ?: return null
        return if (TripPhotoRules.isValidTripId(tripId)) File(r, tripId!!) else null
    }

    /** 按拍摄时间排序的照片;目录不存在时返回空 */
    fun list(tripId: String?): List<Photo> {
        val dir = tripDir(tripId) ?: return emptyList()
        val files = dir.listFiles() ?: return emptyList()
        return files
            .mapNotNull { f ->
                val s = TripPhotoRules.stampOf(f.name) ?: return@mapNotNull null
                Photo(tripId!!, s, f, savedMarkerFor(dir, s).exists())
            }
            .sortedBy { it.stamp }
    }

    fun count(tripId: String?): Int = list(tripId).size

    /** 还有多少张没存到相册 */
    fun unsavedCount(tripId: String?): Int = list(tripId).count { !it.savedToAlbum }

    @Synchronized
    fun add(tripId: String?, jpeg: ByteArray, nowMs: Long = System.currentTimeMillis()): Photo? {
        val dir = tripDir(tripId) ?: return null
        dir.mkdirs()
        val existing = list(tripId)
        // The limit is checked again under the object monitor, since callers other than ingest can
        // reach add.
        if (!TripPhotoRules.canAddMore(existing.size)) return null
        // uniqueStamp keeps two shots taken in the same millisecond from overwriting each other.
        val final = File(dir, "${TripPhotoRules.uniqueStamp(nowMs, existing.map { it.stamp }.toSet())}.jpg")
        // 先写 tmp 再 rename,避免留下写了一半的 jpg
        val tmp = File(dir, final.name.removeSuffix(".jpg") + ".tmp")
        try {
            tmp.writeBytes(jpeg)
            if (!tmp.renameTo(final)) return null.also { tmp.delete() }
        } catch (e: Exception) {
            tmp.delete()
            return null
        }
        // Bumped only after a successful rename.
        revision++
        return Photo(tripId!!, final.name.removeSuffix(".jpg").toLong(), final, false)
    }

    fun markSavedToAlbum(photo: Photo) {
        // Failure to create the marker is ignored, and the photo stays unsaved on the next list.
        runCatching { savedMarkerFor(photo.file.parentFile, photo.stamp).createNewFile() }
        revision++
    }

    fun delete(photo: Photo) {
        photo.file.delete()
        // Removing the marker too keeps a later photo that reuses this stamp from showing as
        // saved.
        savedMarkerFor(photo.file.parentFile, photo.stamp).delete()
        val parent = photo.file.parentFile
        // 目录已空(或无法列出)时一并删掉
        if (parent != null && parent.listFiles().isNullOrEmpty()) parent.delete()
        revision++
    }

    fun deleteTrip(tripId: String?) {
        val dir = tripDir(tripId) ?: return
        if (dir.exists()) dir.deleteRecursively()
        // Bumped even when the directory did not exist.
        revision++
    }

    /**
     * 删除既不在 keeping 中、也未被 hold 的行程目录。
     */
    fun prune(keeping: Collection<String>) {
        val base = root ?: return
        // Only directories count; stray files directly under root are left alone.
        val disk = base.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: return
        val inFlight = synchronized(held) { held.toList() }
        // Example: disk [a, b, c], keeping [a], held [b] deletes only c.
        val orphan = TripPhotoRules.orphans(disk, keeping + inFlight)
        if (orphan.isNotEmpty()) {
            orphan.forEach { File(base, it).deleteRecursively() }
            revision++
        }
    }

    /** 清空全部行程照片 */
    fun purgeAll() {
        // Removes root itself; a later add recreates it through mkdirs.
        root?.deleteRecursively()
        held.clear()
        revision++
    }

    private fun savedMarkerFor(dir: File?, stamp: Long): File = File(dir, "$stamp.album")

    data class Photo(val tripId: String, val stamp: Long, val file: File, val savedToAlbum: Boolean)
}
