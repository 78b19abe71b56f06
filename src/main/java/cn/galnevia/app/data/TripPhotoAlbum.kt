/*
 * Both public savers go through one insert, which creates a pending MediaStore row, streams the
 * bytes into it and then publishes it, deleting the row on any failure.
 */
package cn.galnevia.app.data

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * 存到系统相册(MediaStore,Pictures/GalneVia)。Android 10 起不需存储权限,
 * 更早的系统上不提供(界面据 [available] 隐去「存到相册」)。
 */
object TripPhotoAlbum {
    private const val DIR = "GalneVia"

    /**
     * The RELATIVE_PATH and IS_PENDING columns used below need API 29.
     */
    val available: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** 写入一张 JPEG,[name] 不带扩展名;成功返回 true。 */
    fun save(ctx: Context, jpeg: ByteArray, name: String): Boolean =
        insert(ctx, "$name.jpg", "image/jpeg") { it.write(jpeg) }

    /** 把位图存成 PNG。 */
    fun savePngToAlbum(ctx: Context, bmp: Bitmap, name: String): Boolean =
        insert(ctx, "$name.png", "image/png") { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

    private fun insert(ctx: Context, fileName: String, mime: String, write: (java.io.OutputStream) -> Unit): Boolean {
        if (!available) return false
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$DIR")
            // A pending row stays hidden from other apps until IS_PENDING is set back to 0 after
            // writing.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = runCatching {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull() ?: return false
        return try {
            // A null stream is turned into an exception, so it takes the same delete path as a
            // failed write.
            resolver.openOutputStream(uri)?.use(write) ?: error("no stream")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            true
        } catch (e: Exception) {
            // A half-written entry is removed so it never shows up in the album.
            runCatching { resolver.delete(uri, null, null) }
            false
        }
    }
}
