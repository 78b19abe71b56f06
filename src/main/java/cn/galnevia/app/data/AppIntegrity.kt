package cn.galnevia.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.MainActivity
import cn.galnevia.app.diag.CrashHandler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * App signing-certificate check.
 *
 * Compares the SHA-256 signers of the installed package, and of the APK
 * archive on disk, against [RELEASE_CERT]. The header sent as
 * [Api.SIG_HEADER] is the 16-char prefix of [RELEASE_CERT], or of the
 * offending signer once a mismatch was found; a mismatch also sets
 * [tampered].
 */
object AppIntegrity {

    /** SHA-256 of the release signing certificate. */
    const val RELEASE_CERT = "3b8df677faa25bb10d6324f8df783efbc9c333742c96aee737f25e8decc56dfe"

    /** Length of the header value taken from a signer hash. */
    private const val HEADER_LEN = 16

    /** Header value for [Api.SIG_HEADER], or null until [kick] has read the
     *  installed signers. Volatile so the write is visible to interceptor threads. */
    @Volatile private var headerValue: String? = null

    /**
     * Stays null when the installed signers could not be read.
     */
    fun headerOrNull(): String? = headerValue

    /**
     * True once a signer other than [RELEASE_CERT] was observed on the
     * installed package or its archive. Compose-observable.
     */
    var tampered by mutableStateOf(false)
        private set

    /** Makes [kick] run at most once per process. */
    private val started = AtomicBoolean(false)

    /** lastUpdateTime of the install whose archive was last found clean;
     *  while it matches, the archive is not read again. */
    private const val KEY_ARCHIVE_OK = "wt_integrity_archive_ok"

    fun kick(context: Context) {
        // Only the main process signs requests.
        if (!CrashHandler.isMainProcess()) return
        val appContext = context.applicationContext
        val appPrefs = appContext.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // The prefs gate is checked before compareAndSet, so a refused call does not use up the
        // once-per-process run.
        if (!MainActivity.crashUploadAllowed(appPrefs) || !started.compareAndSet(false, true)) return
        // Signers of the installed package as already parsed by Android.
        run {
            val pkg = runCatching {
                AppUpdater.currentSigners(
                    AppUpdater.installedInfo(appContext.packageManager, appContext.packageName),
                )
            }.getOrNull()
            if (!pkg.isNullOrEmpty()) {
                // Set to the release prefix first; a mismatch then overwrites it with the
                // offending signer's prefix.
                headerValue = RELEASE_CERT.take(HEADER_LEN)
                offending(pkg)?.let { mark(it) }
            }
        }
        // Archive check on a low-priority daemon thread; any failure there
        // just leaves the verdict unchanged.
        val thread = Thread({
            // Exceptions are swallowed, so a failed archive read leaves the header and tampered
            // untouched.
            runCatching { checkArchive(appContext) }
        }, "wt-integrity").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        thread.start()
    }

    /** First signer in [signers] other than [RELEASE_CERT], or null when
     *  there is none or [signers] is null. */
    internal fun offending(signers: Set<String>?): String? =
        signers?.firstOrNull { it != RELEASE_CERT }

    private fun mark(signer: String) {
        // A signer shorter than 16 chars is taken whole.
        headerValue = signer.take(HEADER_LEN)
        tampered = true
    }

    /**
     * Reads the signers of the installed APK archive ([android.content.pm.ApplicationInfo.sourceDir])
     * unless that install's archive was already found clean. A clean archive
     * is remembered under [KEY_ARCHIVE_OK]; an offending signer is marked on
     * the main thread. No verdict when the archive or its signers can't be read.
     */
    private fun checkArchive(app: Context) {
        val pm = app.packageManager
        // lastUpdateTime changes when the app is updated, so a new install's archive is read
        // again.
        val vc = AppUpdater.installedInfo(pm, app.packageName).lastUpdateTime
        val prefs = app.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        if (prefs.getLong(KEY_ARCHIVE_OK, 0L) == vc) return
        val sourceDir = app.applicationInfo.sourceDir ?: return
        val info = AppUpdater.archiveInfo(pm, sourceDir) ?: return
        val signers = AppUpdater.currentSigners(info) ?: return
        val s = offending(signers)
        if (s == null) {
            // Only a clean result is remembered; an offending archive is read again in every
            // process.
            prefs.edit().putLong(KEY_ARCHIVE_OK, vc).apply()
            return
        }
        // Posted to the main thread because tampered is Compose state.
        Handler(Looper.getMainLooper()).post { mark(s) }
    }
}
