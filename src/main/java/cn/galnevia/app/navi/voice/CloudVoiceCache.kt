/*
 * Keeps a disk cache of speech clips in the app cache folder, named by a SHA-256 hex of version,
 * voice and text, plus a separate temp folder for one-off clips. init must run first: until then
 * dir and tmpDir are null, so lookups, stores, temp, remove and clearAll return null or do
 * nothing. Clip files are written on the caller's thread, while deletions and trimming run in
 * order on one daemon thread. prefetchHotIfFreeWifi fetches a server list of hot clips and
 * downloads missing ones in batches of three through store.
 */
package cn.galnevia.app.navi.voice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import cn.galnevia.app.data.Api
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object CloudVoiceCache {

    /**
     * Trimming starts only above 50 MiB and cuts down to 40 MiB, so about 10 MiB of new clips fit
     * before the next trim.
     */
    const val CAP_BYTES: Long = 50L * 1024 * 1024
    const val TRIM_TO_BYTES: Long = 40L * 1024 * 1024

    data class Entry(val name: String, val size: Long, val at: Long)

    // Once the total exceeds cap, picks the least recently used entries until the total is at most `to`.
    internal fun trimPlan(
        items: List<Entry>,
        cap: Long = CAP_BYTES,
        to: Long = TRIM_TO_BYTES,
    ): List<String> {
        var total = items.sumOf { it.size }
        if (total <= cap) return emptyList()
        val out = mutableListOf<String>()
        /**
         * Oldest first, and sortedBy keeps input order for equal times. Example: sizes 30, 15 and
         * 10 MiB with at 1, 2, 3 total 55 MiB, so the 30 MiB entry is dropped, leaving 25 MiB, and
         * the loop stops.
         */
        for (e in items.sortedBy { it.at }) {
            if (total <= to) break
            out += e.name
            total -= e.size
        }
        return out
    }

    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "wt-tts-cache").apply { isDaemon = true }
    }

    @Volatile private var dir: File? = null
    @Volatile private var appCtx: Context? = null

    fun init(ctx: Context) {
        // Only the first call clears the temp folder; later calls return here.
        if (dir != null) return
        appCtx = ctx.applicationContext
        val tmp = File(ctx.applicationContext.cacheDir, "wt-tts-tmp")
        tmp.deleteRecursively()
        tmp.mkdirs()
        tmpDir = tmp
        dir = File(ctx.applicationContext.cacheDir, "wt-tts").apply { mkdirs() }
    }

    @Volatile private var tmpDir: File? = null

    @Volatile internal var prefetching = false

    fun key(voice: String, ver: Int, text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$ver|$voice|$text".toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, giving a 64-character name that is
        // the same for the same inputs.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun cached(key: String): File? {
        val f = File(dir ?: return null, "$key.mp3")
        if (!f.isFile || f.length() == 0L) return null
        // Touching the time marks a hit as recently used, so trimPlan, which orders by
        // lastModified, evicts it later.
        f.setLastModified(System.currentTimeMillis())
        return f
    }

    fun store(data: ByteArray, key: String): File? {
        val d = dir ?: return null
        if (data.isEmpty()) return null
        return runCatching {
            d.mkdirs()
            // Written to a unique part file first so a finished clip appears atomically.
            val tmp = File(d, "$key.${System.nanoTime()}.part")
            tmp.writeBytes(data)
            val dest = File(d, "$key.mp3")
            if (!tmp.renameTo(dest)) {
                tmp.delete()
                return null
            }
            // Trimming is queued after every successful store; any write error inside runCatching
            // makes store return null.
            io.execute { trimIfNeeded() }
            dest
        }.getOrNull()
    }

    fun temp(data: ByteArray): File? {
        val d = tmpDir ?: return null
        if (data.isEmpty()) return null
        return runCatching {
            d.mkdirs()
            // These files are deleted only by the next first-call init, which wipes the temp
            // folder.
            File.createTempFile("t", ".mp3", d).apply { writeBytes(data) }
        }.getOrNull()
    }

    fun remove(key: String) {
        val d = dir ?: return
        io.execute { File(d, "$key.mp3").delete() }
    }

    fun clearAll() {
        val d = dir ?: return
        io.execute { d.listFiles()?.forEach { it.delete() } }
    }

    private fun trimIfNeeded() {
        val d = dir ?: return
        // Part files count toward the total and can be picked for deletion like clips.
        val files = d.listFiles()?.filter { it.isFile } ?: return
        val plan = trimPlan(files.map { Entry(it.name, it.length(), it.lastModified()) })
        if (plan.isEmpty()) return
        val byName = files.associateBy { it.name }
        for (name in plan) byName[name]?.delete()
    }

    fun prefetchHotIfFreeWifi() {
        val ctx = appCtx ?: return
        val cfg = TtsConfig.snap
        val voice = TtsConfig.effectiveVoice ?: return
        // hotN only gates the prefetch here; it is not used as a count.
        if (!cfg.on || !cfg.share || cfg.hotN <= 0) return
        // Blocks a second run while one is in progress; the coroutine clears it whether prefetch
        // returned or threw.
        if (prefetching) return
        if (!onFreeWifi(ctx)) return
        val prefs = ctx.getSharedPreferences("wt_tts", Context.MODE_PRIVATE)
        val shortDate = "yyyy-MM-dd"
        val stampKey = "wt.tts.hot.${voice.id}.${cfg.ver}"
        val today = SimpleDateFormat(shortDate, Locale.US).format(Date())
        // At most one completed prefetch per voice and version each day.
        if (prefs.getString(stampKey, null) == today) return
        prefetching = true
        CoroutineScope(Dispatchers.IO).launch {
            val completed = runCatching { prefetch(ctx, voice.id, cfg.ver) }.getOrDefault(false)
            // The day stamp is saved only when prefetch returns true, so an interrupted run can
            // retry the same day.
            if (completed) prefs.edit().putString(stampKey, today).apply()
            prefetching = false
        }
    }

    private suspend fun prefetch(ctx: Context, voice: String, ver: Int): Boolean {
        val resp = Api.service.ttsHot(voice)
        val hot = if (resp.code() == 200) resp.body() else null
        // A list built for another version is ignored.
        if (hot == null || hot.ver != ver) return false
        val pending = hot.items.filter { it.key.isNotEmpty() }.filter {
            // The key uses the canonical text, the same as the store call below, so already cached
            // clips are skipped.
            cached(key(voice, ver, TtsText.canonical(it.text))) == null
        }
        for (batch in pending.chunked(3)) {
            // Stops as soon as the connection is no longer free Wi-Fi or sharing is turned off.
            if (!onFreeWifi(ctx) || !TtsConfig.snap.share) return false
            // coroutineScope waits for all three downloads before the next network check, and
            // runCatching keeps one failed clip from cancelling the others.
            coroutineScope {
                batch.map { item ->
                    async {
                        runCatching {
                            val r = Api.service.ttsClip(voice, item.key)
                            val bytes = if (r.code() == 200) {
                                r.body()?.bytes()
                            } else {
                                // Closes the unused error body so the response's resources are
                                // released.
                                r.errorBody()?.close()
                                null
                            }
                            if (bytes != null && bytes.isNotEmpty()) {
                                store(bytes, key(voice, ver, TtsText.canonical(item.text)))
                            }
                        }
                    }
                }.forEach { it.await() }
            }
        }
        // True even when some clips failed to download.
        return true
    }

    private fun onFreeWifi(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
            ?: return false
        // No active network or any error gives false; only unmetered Wi-Fi passes.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
