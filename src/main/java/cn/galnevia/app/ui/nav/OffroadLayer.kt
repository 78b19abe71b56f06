package cn.galnevia.app.ui.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.ui.navi.NaviActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 越野选路对话框层：持有当前对话框目标、外部传入 GPX 的 inbox 临时文件，
 * 以及导航到达后回填的记录请求。
 *
 *  - 发起：[open] / [openInboxFile] 同步设置 MutableState，并递增 [rev]。
 *  - 引导结束回填：[arm] 生成一次性 tag；宿主恢复时 [onHostResumed] 取走到达 tag，
 *    与已登记的 tag 相同时关闭对话框并写入 [recordRequest]。
 */
internal object OffroadLayer {

    /**
     * 对话框目标：
     *
     *  - `Target.RouteEntries(routeId, countReplicate)`：某条路线的记录列表；
     *  - `Target.Import(uri)`：导入 GPX 文件；
     *  - `Target.ImportDetail(id)`：某条导入记录的详情。
     */
    sealed interface Target {
        data class RouteEntries(val routeId: String, val countReplicate: Boolean) : Target
        data class Import(val uri: Uri?) : Target
        data class ImportDetail(val id: String) : Target
    }

    /** 当前请求的对话框目标：`null` 表示对话框已关闭 */
    var target by mutableStateOf<Target?>(null)
        private set

    /** 最近一次打开的目标：关闭时不清空 */
    var shown by mutableStateOf<Target?>(null)
        private set

    /** 版本号：每次打开对话框递增 */
    var rev by mutableIntStateOf(0)
        private set

    /** 应用级 IO 作用域 */
    internal val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 当前 inbox 中待导入的临时文件；关闭或重新打开对话框时删除 */
    private var inboxFile: File? = null

    /** 等待导航到达的一次性登记 */
    @Volatile
    private var armed: Armed? = null

    /** 导航到达后待处理的记录请求 */
    var recordRequest by mutableStateOf<RecordRequest?>(null)

    /** 打开对话框并丢弃旧的 inbox 文件 */
    fun open(t: Target) {
        discardInbox()
        shown = t
        target = t
        // Bump even when the target is unchanged: equal data-class targets would not change state,
        // so the bump makes a reopen observable.
        rev += 1
    }

    /** 关闭当前 target */
    fun close() {
        discardInbox()
        target = null
    }

    // ── GPX 外导意图：Inbox ──────────────────────────────────────────

    /** 外部 SEND/VIEW 传入的 GPX 落盘的私有 inbox 目录 */
    fun inboxRoot(ctx: Context): File = File(ctx.applicationContext.cacheDir, "offroad-inbox").apply { mkdirs() }

    /** 以 inbox 中已落盘的文件打开导入对话框 */
    fun openInboxFile(f: File) {
        // Discard before assigning, or the new file would be the one deleted.
        discardInbox()
        inboxFile = f
        val u = Uri.fromFile(f)
        shown = Target.Import(u)
        target = shown
        rev += 1
    }

    /** 删除 inbox 文件及其所在目录，忽略失败 */
    private fun discardInbox() {
        val f = inboxFile ?: return
        // Clear the field first so a repeat call does nothing.
        inboxFile = null
        runCatching {
            f.delete()
            // A directory is only deleted when empty; if it was the inbox root, inboxRoot
            // recreates it.
            f.parentFile?.delete()
        }
    }

    // ── 引导到达回填 ───────────────────

    private data class Armed(val tag: String, val reference: String?)

    data class RecordRequest(val reference: String?)

    /** 登记一次等待导航到达的请求，返回一次性 tag */
    fun arm(reference: String?): String {
        /**
         * nanoTime keeps each tag distinct; a new arm replaces the old one, so only the latest can
         * match.
         */
        val tag = "offroad-" + System.nanoTime()
        armed = Armed(tag, reference)
        return tag
    }

    /** 宿主恢复时取走到达 tag；与登记的 tag 相同则关闭对话框并发出记录请求 */
    fun onHostResumed() {
        val tag = NaviActivity.takeArrivedTag() ?: return
        val a = armed
        // A tag that does not match leaves the registration in place.
        if (a != null && a.tag == tag) {
            armed = null
            discardInbox()
            // shown is kept so the closing dialog still has content.
            target = null
            recordRequest = RecordRequest(a.reference)
        }
    }

    /** SEND 取 EXTRA_STREAM 的 Uri，VIEW 取 data；其余 action 返回 null */
    fun gpxUriFrom(intent: Intent?): Uri? {
        if (intent == null) return null
        return when (intent.action) {
            Intent.ACTION_SEND -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                }
            }
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
    }
}
