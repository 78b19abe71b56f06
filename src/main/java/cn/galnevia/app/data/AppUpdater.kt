/*
 * Runs the in-app update flow as one Compose-observed state machine: Idle, Offer, Downloading,
 * then Ready or Failed. onConfigReady, openManual and openForced move to Offer. download runs
 * fetch on an IO coroutine. fetch resumes a partial file with an HTTP Range request, streams
 * progress into phase and verifies the file before returning Ready or Failed. install hands a
 * Ready file to the system. Snooze and last-check times in shared preferences throttle automatic
 * prompts. Most steps return early unless phase is in the state they expect, so the calls only
 * work in that order.
 */
package cn.galnevia.app.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import cn.galnevia.app.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内更新(仅自更新渠道,见 [DistChannel.selfUpdate]):
 * 配置就绪后按 [AppUpdatePolicy.shouldAutoPrompt] 提示新版,下载到 cache/apk(可断点续传),
 * 校验 SHA-256、包名版本与签名后交给系统安装器。界面读 [phase]。
 */
object AppUpdater {
    /**
     * Preferences file holding the snoozed version code, the time it was snoozed, and the time of
     * the last automatic check.
     */
    private const val PREFS = "galnevia"
    private const val K_SNOOZE_CODE = "wt_update_snooze_code"
    private const val K_SNOOZE_AT = "wt_update_snooze_at"
    private const val K_LAST_CHECK = "wt_update_last_check"

    /** 更新流程所处阶段。 */
    sealed interface Phase {
        data object Idle : Phase
        /** 提示有新版;[forced] 为旧版已停用(不能稍后)。 */
        data class Offer(val latest: AndroidLatest, val forced: Boolean) : Phase
        data class Downloading(val latest: AndroidLatest, val done: Long, val total: Long) : Phase {
            val line: String get() = AppUpdatePolicy.progressLine(done, total)
        }
        data class Ready(val latest: AndroidLatest, val apk: File) : Phase
        data class Failed(val latest: AndroidLatest, val message: String) : Phase
    }

    var phase by mutableStateOf<Phase>(Phase.Idle)
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    /**
     * True in every phase but Idle, so an offer on screen blocks automatic prompts just as a
     * download does.
     */
    private val busy: Boolean get() = phase !is Phase.Idle

    /** 远端配置到了:清旧安装包;该自动提示时提示。 */
    fun onConfigReady(activity: Activity) {
        if (!DistChannel.selfUpdate) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        apkDir(activity).listFiles()?.map { it.name }
            ?.let { AppUpdatePolicy.staleApks(it, BuildConfig.VERSION_CODE) }
            ?.forEach { File(apkDir(activity), it).delete() }
        val now = System.currentTimeMillis()
        // Goes on only when an automatic check is due and nothing is active. The check time is
        // stored before deciding, so a check that shows nothing still counts toward the throttle.
        if (!AppUpdatePolicy.autoCheckDue(prefs.getLong(K_LAST_CHECK, 0L), now) || busy) return
        prefs.edit().putLong(K_LAST_CHECK, now).apply()
        val latest = RemoteConfig.androidLatest
        // busy is always false here because the earlier line returned otherwise; the !! relies on
        // shouldAutoPrompt never approving a null latest.
        if (AppUpdatePolicy.shouldAutoPrompt(
                latest, BuildConfig.VERSION_CODE,
                prefs.getInt(K_SNOOZE_CODE, 0), prefs.getLong(K_SNOOZE_AT, 0L), now, busy,
            )
        ) phase = Phase.Offer(latest!!, RemoteConfig.mustUpdate)
    }

    /** 设置页「更新到 …」:直接打开更新提示。 */
    fun openManual(latest: AndroidLatest) {
        // Refuses only during a download; a Ready or Failed phase is replaced by a fresh,
        // non-forced offer.
        if (phase is Phase.Downloading) return
        phase = Phase.Offer(latest, false)
    }

    /** 强制更新页「去更新」:有可用的新版时接管(返回 true),否则交给浏览器。 */
    fun openForced(activity: Activity): Boolean {
        if (!DistChannel.selfUpdate) return false
        val latest = RemoteConfig.androidLatest?.takeIf { AppUpdatePolicy.isNewer(it.versionCode, BuildConfig.VERSION_CODE) }
            ?: return false
        // A running download or a finished file is kept as it is; returning true still stops the
        // browser fallback.
        if (phase !is Phase.Downloading && phase !is Phase.Ready) phase = Phase.Offer(latest, true)
        return true
    }

    /** 「稍后」:这一版 24 小时内不再自动提示。 */
    fun snooze(ctx: Context) {
        val p = phase as? Phase.Offer ?: return
        // Forced offers cannot be snoozed; the snooze remembers this offer's version code and the
        // current time.
        if (p.forced) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(K_SNOOZE_CODE, p.latest.versionCode).putLong(K_SNOOZE_AT, System.currentTimeMillis()).apply()
        phase = Phase.Idle
    }

    /** 关掉提示(强制更新时不关)。 */
    fun dismiss() {
        val p = phase
        if (p is Phase.Offer && p.forced) return
        // Cancelling the job stops fetch at its next ensureActive, while phase becomes Idle right
        // away.
        if (p is Phase.Downloading) job?.cancel()
        phase = Phase.Idle
    }

    /** 下载并校验;已下好的同版本安装包直接用。 */
    fun download(ctx: Context) {
        // Only an Offer or a Failed phase can start a download, so Failed doubles as retry.
        val latest = when (val p = phase) {
            is Phase.Offer -> p.latest
            is Phase.Failed -> p.latest
            else -> return
        }
        val app = ctx.applicationContext
        job = scope.launch {
            // Leaving Offer first makes busy true and lets dismiss cancel. runCatching also
            // catches the CancellationException of a cancelled fetch. The ensureActive on the
            // result then throws, so the Failed fallback never overwrites Idle.
            phase = Phase.Downloading(latest, 0, latest.sizeBytes)
            // A download cancelled by dismiss() leaves the phase as dismiss() set it.
            phase = runCatching { fetch(app, latest) }.getOrElse { Phase.Failed(latest, "下载没成功,检查网络后重试") }
                .also { ensureActive() }
        }
    }

    private suspend fun fetch(app: Context, latest: AndroidLatest): Phase {
        val dir = apkDir(app).apply { mkdirs() }
        dir.listFiles()?.map { it.name }?.let { AppUpdatePolicy.otherApks(it, latest.versionCode) }
            ?.forEach { File(dir, it).delete() }
        val apk = File(dir, AppUpdatePolicy.apkFileName(latest.versionCode))
        // from is the byte offset to request; -1 means the file already has its full size, so the
        // download is skipped and the file goes straight to verification.
        var from = when (val plan = AppUpdatePolicy.resumePlan(apk.length(), latest.sizeBytes)) {
            is AppUpdatePolicy.Resume.From -> plan.from
            AppUpdatePolicy.Resume.Complete -> -1L
            AppUpdatePolicy.Resume.Fresh -> 0L
            AppUpdatePolicy.Resume.Oversize -> { apk.delete(); 0L }
        }
        if (from >= 0) {
            var attempt = 0
            while (true) {
                // Range is sent only when resuming: with 3 MB on disk the header reads
                // bytes=3145728- and the server may send only the rest.
                val req = Request.Builder().url(latest.url).apply { if (from > 0) header("Range", "bytes=$from-") }.build()
                val mode = client.newCall(req).execute().use { resp ->
                    val mode = AppUpdatePolicy.writeMode(resp.code, from, resp.header("Content-Range"))
                    // APPEND keeps the bytes on disk and continues after from. TRUNCATE rewrites
                    // the file from byte 0, so progress restarts at 0. Other modes write nothing.
                    if (mode == AppUpdatePolicy.Write.APPEND || mode == AppUpdatePolicy.Write.TRUNCATE) {
                        val append = mode == AppUpdatePolicy.Write.APPEND
                        var done = if (append) from else 0L
                        FileOutputStream(apk, append).use { out ->
                            val input = resp.body!!.byteStream()
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                // Checked once per 64 KiB chunk, so a dismissed download stops
                                // within one chunk.
                                currentCoroutineContext().ensureActive()
                                out.write(buf, 0, n)
                                done += n
                                // Receiving more than sizeBytes fails at once; the return leaves
                                // fetch, and use closes both the file and the response.
                                if (done > latest.sizeBytes) return Phase.Failed(latest, "安装包大小不对,请重试")
                                phase = Phase.Downloading(latest, done, latest.sizeBytes)
                            }
                        }
                    }
                    mode
                }
                // A first RESTART deletes the file and retries from byte 0. attempt is then 1, so
                // a second RESTART falls through to Failed.
                if (mode == AppUpdatePolicy.Write.RESTART && attempt++ == 0) { apk.delete(); from = 0; continue }
                if (mode == AppUpdatePolicy.Write.FAIL || mode == AppUpdatePolicy.Write.RESTART) {
                    return Phase.Failed(latest, "下载没成功,检查网络后重试")
                }
                break
            }
        }
        val pm = app.packageManager
        val archive = archiveInfo(pm, apk.path)
        // verify checks the file hash, package name, version code, current signers and signing
        // history against latest and the installed app's signers; a non-null result names a failed
        // check.
        val fail = AppUpdatePolicy.verify(
            latest, sha256(apk), archive?.packageName,
            archive?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() },
            archive?.let { currentSigners(it) }, archive?.let { signingHistory(it) },
            currentSigners(installedInfo(pm, app.packageName)),
        )
        if (fail != null) {
            // A file failing any check is deleted so the next attempt starts fresh; only a SHA-256
            // mismatch is reported as an incomplete download.
            apk.delete()
            return Phase.Failed(latest, if (fail == AppUpdatePolicy.VerifyFail.SHA256) "安装包下载不完整,请重试" else "安装包校验没通过")
        }
        return Phase.Ready(latest, apk)
    }

    /** 把校验过的安装包交给系统安装器。 */
    fun install(activity: Activity) {
        val p = phase as? Phase.Ready ?: return
        // The authority must match the FileProvider this package declares, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", p.apk)
        // A failure to start the installer is swallowed and phase stays Ready, so install can be
        // called again.
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    private fun apkDir(ctx: Context) = File(ctx.cacheDir, "apk")

    private fun sha256(f: File): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    private val SIGNING_FLAGS: Int get() =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /** 已安装本包的信息(带签名)。 */
    fun installedInfo(pm: PackageManager, packageName: String): PackageInfo =
        pm.getPackageInfo(packageName, SIGNING_FLAGS)

    /** 磁盘上安装包的信息(带签名);读不出为 null。 */
    fun archiveInfo(pm: PackageManager, path: String): PackageInfo? = pm.getPackageArchiveInfo(path, SIGNING_FLAGS)

    /** 当前签名证书的 SHA-256(小写十六进制);读不出为 null。 */
    fun currentSigners(info: PackageInfo): Set<String>? {
        val certs = if (Build.VERSION.SDK_INT >= 28) {
            val s = info.signingInfo ?: return null
            // With several signers, all current ones are returned; with one signer, only the last
            // entry of the rotation history is taken.
            if (s.hasMultipleSigners()) s.apkContentsSigners else s.signingCertificateHistory?.takeLast(1)?.toTypedArray()
        } else @Suppress("DEPRECATION") info.signatures
        // Each certificate becomes its SHA-256 hex. An empty set becomes null, so verify sees no
        // certificates and unreadable info alike.
        return certs?.map { hex(it.toByteArray()) }?.toSet()?.takeIf { it.isNotEmpty() }
    }

    private fun signingHistory(info: PackageInfo): Set<String>? {
        if (Build.VERSION.SDK_INT < 28) return null
        return info.signingInfo?.signingCertificateHistory?.map { hex(it.toByteArray()) }?.toSet()
    }

    private fun hex(cert: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
}
