/*
 * Collects process exit info once per process on a low-priority daemon thread, then uploads the
 * stored crash reports to the server in batches and records a result line. kick checks its gates
 * and starts the thread, which runs collectAndUpload. That function joins each batch with
 * batchBody, sends it with post, and maps the status code through disposition to delete or keep
 * the files. It stores a timestamped label from resultLabel in shared preferences, and lastResult
 * reads that label back.
 */
package cn.galnevia.app.diag

import android.content.Context
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.Api
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 崩溃补传 outbox:在主进程的后台线程里静默采集退出信息(经 [ExitInfoCollector]),
 * 再把 [CrashStore] 中的崩溃报告分批上传到服务端,并记录本轮结果供状态栏显示。
 */
object CrashOutbox {

    /** 每次 POST 送出的报告份数。 */
    const val BATCH = 5

    /**
     * Set before the thread starts, so later calls in the same process never start another thread,
     * even if the first run throws.
     */
    private val ran = AtomicBoolean(false)

    /** 上一次会话的快照,采集退出信息时传给 [ExitInfoCollector]。 */
    @Volatile
    var previous: ForegroundSession.Previous = ForegroundSession.Previous(0L, null, null)

    /** 仅在主进程、允许上传且本进程首次调用时,启动后台守护线程执行采集与上传。 */
    fun kick(ctx: Context) {
        val app = ctx.applicationContext
        if (!CrashHandler.isMainProcess()) return
        // 用户不允许上传崩溃报告时直接返回。
        val prefs = app.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        if (!MainActivity.crashUploadAllowed(prefs)) return
        // Runs after both gates, so a call rejected by the process or permission checks leaves the
        // flag false and a later call may still start the thread.
        if (!ran.compareAndSet(false, true)) return
        // runCatching swallows any failure inside the thread, so the caller never sees an error
        // and no result is stored for that run.
        Thread(
            { runCatching { collectAndUpload(app) } },
            "wt-crash-outbox",
        ).apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    private fun collectAndUpload(app: Context) {
        val prefs = app.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // 没有记录同意时间时,以当前时间作为基线并持久化。
        var sysMs = prefs.getLong("wt_privacy_agreed_at", 0L)
        // A missing or non-positive stored time is replaced by now, so collection and purging use
        // a baseline that stays the same on later launches.
        if (sysMs <= 0L) {
            sysMs = System.currentTimeMillis()
            prefs.edit().putLong("wt_privacy_agreed_at", sysMs).apply()
        }

        // 采集失败不影响后续上传本地已存的报告。
        runCatching { ExitInfoCollector.collect(app, sysMs, previous) }
        // 按基线时间清理存储的记录。
        CrashStore.purgeBefore(sysMs, System.currentTimeMillis())

        val all = CrashStore.list()
        if (all.isEmpty()) return

        var okBytes = 0
        var rejectBytes = 0
        // -1 means every batch finished without a KEEP; null means the stopping batch failed with
        // no HTTP response.
        var pendingCode: Int? = -1  // -1 表示没有因 KEEP 停下

        // For example, 12 reports give batches of 5, 5 and 2; if the second batch gets 503, only
        // the first five files are deleted.
        for (chunk in all.chunked(BATCH)) {
            // 任何一份读取失败或格式不合法,整批删除。
            val body = runCatching {
                batchBody(chunk.map { it.file.readText(Charsets.UTF_8) })
            }.getOrNull() ?: run {
                // A batch that cannot be read or built is deleted without being sent, and the loop
                // moves on to the next batch.
                chunk.forEach { it.file.delete() }; continue
            }
            val outcome = post(body)
            when (disposition(outcome)) {
                Disposition.DELETE_OK -> {
                    chunk.forEach { it.file.delete() }
                    okBytes += chunk.size
                }
                Disposition.DELETE_REJECTED -> {
                    chunk.forEach { it.file.delete() }
                    rejectBytes += chunk.size
                }
                // 保留 —— 剩余的下次打开 APP 再传。
                Disposition.KEEP -> {
                    pendingCode = outcome
                    // Stops at the first kept batch, leaving it and all later files for the next
                    // launch.
                    break
                }
            }
        }

        val label = resultLabel(okBytes, rejectBytes, pendingCode)

        // Stored as "millis|label", which is the format lastResult parses.
        app.getSharedPreferences("wt_crash", Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST, "${System.currentTimeMillis()}|$label")
            .apply()
    }

    /** 一批上传后的处置方式。 */
    enum class Disposition { DELETE_OK, DELETE_REJECTED, KEEP }

    /** 返回 HTTP 状态码,出错时返回 null;响应体和错误体都会关闭。 */
    private fun post(json: String): Int? = try {
        val call = Api.service.crashReport(json.toRequestBody("application/json".toMediaType()))
        val resp = call.execute()
        // The status code is read first, then both bodies are closed so the connection is
        // released.
        resp.code().also {
            runCatching { resp.body()?.close() }
            runCatching { resp.errorBody()?.close() }
        }
    } catch (e: Throwable) {
        // Any failure, from building the call through executing it, becomes null, which
        // disposition treats as KEEP.
        null
    }

    /**
     * 生成状态栏显示的结果文本,例如
     * "已上传 2 份 · 服务端拒收 1 份"、"未送达(HTTP 500),下次打开再传"、"没有待传的"。
     */
    fun resultLabel(uploaded: Int, rejected: Int, keptCode: Int?): String {
        val parts = mutableListOf<String>()
        if (uploaded > 0) parts += "已上传 $uploaded 份"
        if (rejected > 0) parts += "服务端拒收 $rejected 份"
        val tail = when (keptCode) {
            // -1:没有因 KEEP 停下,不加尾注
            -1 -> null
            null -> "网络失败,下次打开再传"
            else -> "未送达(HTTP $keptCode),下次打开再传"
        }
        tail?.let { parts += it }
        // For example, (5, 0, 503) gives "已上传 5 份 · 未送达(HTTP 503),下次打开再传", and (0, 0, -1) gives
        // "没有待传的".
        return parts.joinToString(" · ").ifEmpty { "没有待传的" }
    }

    /**
     * 决定一批的 outbox 处置:
     * - null(网络失败)→ KEEP。
     * - 2xx → DELETE_OK。
     * - 400/413/422 → 服务端明确拒收 → DELETE_REJECTED。
     * - 其他 → KEEP,下次打开再传。
     */
    fun disposition(code: Int?): Disposition = when {
        code == null -> Disposition.KEEP
        code in 200..299 -> Disposition.DELETE_OK
        // Any other 4xx, such as 404, falls through to KEEP and is retried.
        code == 400 || code == 413 || code == 422 -> Disposition.DELETE_REJECTED
        else -> Disposition.KEEP
    }

    /** 把各份报告 JSON 拼成一个批量请求体;每份去掉首尾空白后必须是 JSON 对象。 */
    fun batchBody(reports: List<String>): String = buildString {
        append("""{"platform":"android","reports":[""")
        reports.forEachIndexed { i, raw ->
            val t = raw.trim()
            // Only the outer braces are checked; a failure throws, and collectAndUpload then
            // deletes the batch.
            require(t.startsWith("{") && t.endsWith("}"))
            if (i > 0) append(',')
            append(t)
        }
        append("]}")
    }

    /** 读取上次补传的时间戳与结果文本。 */
    fun lastResult(ctx: Context): Pair<Long, String>? {
        val raw = ctx.getSharedPreferences("wt_crash", Context.MODE_PRIVATE)
            .getString(KEY_LAST, null) ?: return null
        // The text is split at the first '|', so a '|' inside the label stays part of it; a
        // non-numeric prefix returns null.
        val ts = raw.substringBefore('|').toLongOrNull() ?: return null
        return ts to raw.substringAfter('|')
    }

    private const val KEY_LAST = "wt_crash_upload_last"
    private const val TAG = "galnevia"
}
