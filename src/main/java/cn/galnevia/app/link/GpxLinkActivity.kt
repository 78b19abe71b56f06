/*
 * Imports a shared .gpx file: OffroadLayer.gpxUriFrom supplies the source URI, and the content is
 * copied into a fresh inbox subdirectory up to a size cap. The copy goes to
 * OffroadLayer.openInboxFile, then the app's launch activity starts and this activity finishes.
 * Before the copy, sweepStale deletes inbox directories older than a day. Because each import gets
 * its own directory, two files with the same name never overwrite each other.
 */
package cn.galnevia.app.link

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import cn.galnevia.app.ui.nav.OffroadLayer
import java.io.File
import java.util.UUID

/**
 * 「用野径打开 .gpx」的入口:把外部给的文件拷进 inbox,交给 [OffroadLayer.openInboxFile],
 * 再拉起主界面。读不到文件时只弹一条 Toast 就退出。
 */
class GpxLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no URI in the intent, the activity quietly finishes without touching the inbox.
        val uri = OffroadLayer.gpxUriFrom(intent)
        if (uri == null) {
            finish()
            return
        }
        // The sweep runs before the new directory exists, so the directory made for this import is
        // never swept.
        sweepStale()
        val file = copyToInbox(uri)
        if (file == null) {
            // 不 throw:坏链接不能拖死进程。
            Log.i(TAG, "用野径打开 .gpx:读不到文件")
            Toast.makeText(applicationContext, "无法读取这个文件,请确认是 GPX 格式", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        OffroadLayer.openInboxFile(file)
        runCatching {
            val pm = packageManager
            // getLaunchIntentForPackage can return null; then nothing starts, but the activity
            // still finishes.
            val launch = pm.getLaunchIntentForPackage(packageName)
            if (launch != null) startActivity(launch)
        }.onFailure { Log.e(TAG, "用野径打开 .gpx:打不开主界面 ${it.message}") }
        finish()
    }

    private fun copyToInbox(src: Uri): File? = runCatching {
        val root = OffroadLayer.inboxRoot(applicationContext)
        // A random UUID directory per import keeps identical display names apart, and its age is
        // what sweepStale later checks.
        val dir = File(root, UUID.randomUUID().toString()).apply { mkdirs() }
        val name = displayName(src)
        val out = File(dir, name)
        try {
            contentResolver.openInputStream(src)?.use { input ->
                out.outputStream().use { sink ->
                    val buf = ByteArray(65_536)
                    var total = 0L
                    // 最多拷 20 MiB + 1 字节。
                    while (total < 20_971_521L) {
                        // Each read asks for at most the remaining budget. At total = 20_971_520
                        // only 1 byte is requested, so the copy never passes the cap, and a longer
                        // source is cut at that length.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), 20_971_521L - total).toInt())
                        // A negative count means end of stream; a zero count writes nothing and
                        // reads again.
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        total += n
                    }
                }
            } ?: run {
                // The resolver gave no stream, so nothing was written; the empty directory is
                // removed and null means the file is unreadable.
                out.delete()
                dir.delete()
                return@runCatching null
            }
        } catch (t: Throwable) { out.delete(); dir.delete(); throw t }
        out
    }.onFailure { Log.i(TAG, "用野径打开 .gpx:拷贝失败 ${it.javaClass.simpleName}") }.getOrNull()

    /** 真实文件名,去掉路径分隔符与控制字符。读不到给个兜底。 */
    private fun displayName(src: Uri): String {
        var name: String? = null
        if (src.scheme == "content") {
            runCatching {
                contentResolver.query(src, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (col >= 0) name = c.getString(col)
                        }
                    }
            }
        }
        // The name comes from DISPLAY_NAME for content URIs, else from the last path segment.
        // "a/b\\c.gpx" becomes "abc.gpx", the result is capped at 100 chars, and an empty result
        // falls back to track.gpx.
        val raw = (name ?: src.lastPathSegment?.substringAfterLast('/') ?: "").filter {
            it != '/' && it != '\\' && it.code >= 0x20 // 去路径分隔符与控制字符(防穿越)
        }.trim().take(100)
        return raw.ifEmpty { "track.gpx" }
    }

    /** inbox 下超过 24h 的旧目录收掉。 */
    private fun sweepStale() {
        runCatching {
            // 24 h is 86_400_000 ms, which still fits in Int arithmetic.
            val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000
            // listFiles gives null when the root is missing; any error while sweeping is
            // swallowed.
            OffroadLayer.inboxRoot(applicationContext).listFiles()
                ?.forEach { if (it.lastModified() < cutoff) it.deleteRecursively() }
        }
    }

    private companion object {
        const val TAG = "galnevia"
    }
}
