/*
 * State is a DiagLedger guarded by lock; init loads it from filesDir, and record, apply and
 * uploadSnapshot change it under the lock. Each change marks the write-behind dirty on the main
 * looper, which then writes the whole ledger after the window. The uploader reads snapshots, sends
 * batches through send and reports results back through apply.
 */
package cn.galnevia.app.diag

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.data.Api
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 功能事件的本机台账([DiagLedger]):记录经 [DiagCore.record] 合并 / 限额,
 * 经 [DiagWriteBehind] 攒一会儿再落盘;[DiagUploader] 取快照上传(POST v1/diag/events)。
 */
object DiagOutbox {
    private const val FILE = "diag-ledger.json"
    /**
     * The delay in milliseconds handed to DiagWriteBehind, two seconds.
     */
    private const val WRITE_WINDOW_MS = 2_000L

    /** [init] 之后才有;上传器据此判断能否干活。 */
    @Volatile var appContext: Context? = null
        private set

    val rules = DiagRules()

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private var ledger = DiagLedger()
    private var file: File? = null
    /**
     * The handler is lazy, so the main looper is first touched when a write is scheduled or
     * posted.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    private val writeBehind = DiagWriteBehind(
        WRITE_WINDOW_MS,
        schedule = { ms, block -> main.postDelayed(block, ms) },
        write = { writeNow() },
        broken = rules.broken,
    )

    fun init(context: Context) {
        val app = context.applicationContext
        val f = File(app.filesDir, FILE)
        synchronized(lock) {
            file = f
            // A missing or undecodable file starts an empty ledger.
            ledger = runCatching { json.decodeFromString(DiagLedger.serializer(), f.readText()) }.getOrNull() ?: DiagLedger()
        }
        // This is set after the ledger is loaded, so a non-null appContext means init has
        // finished.
        appContext = app
    }

    private fun writeNow(): Boolean = synchronized(lock) {
        val f = file ?: return false
        // The file is overwritten directly; an I/O error gives false to the write-behind instead
        // of throwing.
        runCatching { f.writeText(json.encodeToString(DiagLedger.serializer(), ledger)) }.isSuccess
    }

    private fun changed() {
        // Dirty marking always runs on the main looper, and calls from other threads are posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) writeBehind.markDirty() else main.post { writeBehind.markDirty() }
    }

    /** 记一条事件(合并、限额由 [DiagCore.record] 决定)。 */
    fun record(e: DiagEventRecord): RecordOutcome {
        val out = synchronized(lock) { DiagCore.record(e, ledger, System.currentTimeMillis(), rules) }
        // Only a drop at the stage cap skips scheduling a write.
        if (out != RecordOutcome.DROPPED_STAGE_CAP) changed()
        return out
    }

    fun hasPending(): Boolean = synchronized(lock) { ledger.events.isNotEmpty() }

    fun pendingCount(): Int = synchronized(lock) { ledger.events.size }

    /** 待上传的事件快照(过期的先剪掉)。 */
    fun uploadSnapshot(): List<DiagEventRecord> = synchronized(lock) {
        // Pruning changes the ledger without calling changed, so it reaches disk only with the
        // next write.
        DiagCore.prune(ledger, System.currentTimeMillis(), rules)
        ledger.events.toList()
    }

    /** 随反馈附带用:本机事件 + 最近结果行。 */
    fun feedbackSnapshot(): Pair<List<DiagEventRecord>, List<DiagRecentRow>> = synchronized(lock) {
        ledger.events.toList() to ledger.recent.toList()
    }

    fun meta(): Meta = Meta(
        os = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        build = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
    )

    /** 发一批;收到任何 HTTP 答复都算 Status,连不上算 Transport。 */
    suspend fun send(w: DiagCore.Wire): DiagCore.SendResult = try {
        // The request uses the bearer token when the batch carries one, and the anonymous header
        // otherwise.
        val headers = if (w.bearer != null) mapOf("Authorization" to "Bearer ${w.bearer}")
            else mapOf(Api.ANON_HEADER to "1")
        val r = Api.service.diagEvents(headers, w.body.toRequestBody("application/json".toMediaType()))
        // Both bodies are closed without being read; only the status code is used.
        r.body()?.close(); r.errorBody()?.close()
        DiagCore.SendResult.Status(r.code())
    } catch (e: CancellationException) {
        // The exception is rethrown so that coroutine cancellation is not reported as a transport
        // failure.
        throw e
    } catch (e: Exception) {
        DiagCore.SendResult.Transport
    }

    /** 上传器回写台账。 */
    fun apply(op: DiagCore.Op) {
        synchronized(lock) {
            when (op) {
                is DiagCore.Op.MarkSent -> ledger.events.replaceAll { if (it.id in op.ids) it.copy(sent = true) else it }
                is DiagCore.Op.Delete -> {
                    val ids = op.ids.toSet()
                    ledger.events.removeAll { it.id in ids }
                    // Deleted ids are recorded in the recent rows as uploaded or rejected,
                    // depending on op.uploaded.
                    DiagCore.mark(ledger, ids, if (op.uploaded) DiagRecentRow.UPLOADED else DiagRecentRow.REJECTED)
                }
                is DiagCore.Op.StripAccount -> {
                    val ids = op.ids.toSet()
                    // These events stay queued, with their account blanked.
                    ledger.events.replaceAll { if (it.id in ids) it.copy(account = "") else it }
                }
            }
        }
        // Every op schedules a write, even when no id matched.
        changed()
    }
}
