package cn.galnevia.app.diag

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import cn.galnevia.app.BuildConfig
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.readBytes
import kotlin.system.exitProcess
import kotlin.text.Charsets

/**
 * Process-wide uncaught-exception handler plus the current-screen state.
 *
 * A crash report is written directly from the [Thread.UncaughtExceptionHandler],
 * then the previously installed handler is always invoked.
 */
object CrashHandler {

    /** Process role derived from the process name suffix; "main" for the default process. */
    @Volatile
    var process: String = "main"
        private set

    fun isMainProcess(): Boolean = process == "main"

    @Volatile
    private var mainScreen: Screen? = null

    @Volatile
    private var naviScreen: Screen? = null

    /** On MAIN: a Navi screen is in front. */
    @Volatile
    private var naviOnTop: Boolean = false

    @Volatile
    private var installed = false

    @Volatile
    var foreground: Boolean = false
        internal set

    private val reentered = AtomicBoolean(false)

    @Volatile
    private var env = CrashReport.Env("", "", "", "")

    val current: Screen?
        get() = if (naviOnTop) naviScreen ?: Screen.NAVI else mainScreen

    fun install(ctx: Context) {
        if (installed) return
        installed = true
        runCatching {
            app = ctx
            process = processSuffix(ctx)
            env = CrashReport.Env(
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE.toString(),
                "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                Build.MANUFACTURER + " " + Build.MODEL,
            )
            CrashStore.init(ctx)
            // Seed so the very first report in this process has a summary.
            publish()
        }
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // Only the first crash in this process is written.
                if (!reentered.getAndSet(true)) write(t, e)
            }
            // Always delegate so the default crash handling still runs.
            if (prior != null) {
                prior.uncaughtException(t, e)
            } else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    /**
     * A crash with no screen must still report, just with an empty screen token.
     */
    private fun write(t: Thread, e: Throwable) {
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        val report = CrashReport.java(
            id,
            now,
            env,
            process,
            t.name ?: "",
            e,
            foreground,
            current?.token ?: "",
        )
        CrashStore.write(now, "crash", id, report)
    }

    /**
     * Returns the screen this one replaced.
     */
    fun enter(s: Screen, inNavi: Boolean = false): Screen? {
        val prev = if (inNavi) naviScreen else mainScreen
        if (inNavi) naviScreen = s else mainScreen = s
        publish()
        return prev
    }

    fun leave(s: Screen, back: Screen?, inNavi: Boolean = false) {
        val cur = if (inNavi) naviScreen else mainScreen
        if (cur == s) {
            if (inNavi) naviScreen = back else mainScreen = back
            publish()
        }
    }

    internal fun naviForeground(on: Boolean) {
        naviOnTop = on
        publish()
    }

    /**
     * API 30+ only: stores the current summary as the process state summary.
     */
    private fun publish() {
        if (Build.VERSION.SDK_INT < 30) return
        val ctx = app ?: return
        runCatching {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            am.setProcessStateSummary(
                summary(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, current).toByteArray(Charsets.US_ASCII),
            )
        }
    }

    @Volatile
    private var app: Context? = null

    /**
     * The encoding counterpart of [parseSummary]: `<versionName>|<versionCode>|<screenToken>`.
     */
    fun summary(versionName: String, versionCode: Int, screen: Screen?): String {
        // Only printable ASCII without the separator, so no extra field can appear.
        val cleanProc = versionName.filter { it.code in 0x21..0x7E && it != '|' }.take(40)
        return "$cleanProc|$versionCode|${screen?.token ?: ""}".take(128)
    }

    /** Parses a summary; a single field is read as a bare screen token. */
    fun parseSummary(raw: String?): Triple<String?, String?, Screen?>? {
        if (raw.isNullOrEmpty()) return null
        val f = raw.split('|')
        return when (f.size) {
            1 -> Triple(null, null, Screen.ofToken(f[0]))
            3 -> Triple(
                f[0].ifEmpty { null },
                f[1].takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } },
                Screen.ofToken(f[2]),
            )
            else -> null
        }
    }

    enum class Screen(val token: String) {
        HOME("home"),
        SEARCH("search"),
        DISCOVER("discover"),
        PLAN("plan"),
        RIDE("ride"),
        ME(""),
        NAVI("navi"),
        RECORD("record"),
        RALLY("rally"),
        SUMMARY("summary");

        companion object {
            fun ofToken(t: String?): Screen? = entries.firstOrNull { it.token == t }
        }
    }

    // ---- process identity -------------------------------------------------------

    /** @see processSuffix */
    fun suffixOf(processName: String, packageName: String): String {
        val i = processName.indexOf(':')
        if (i < 0) return "main"

        val suffix = processName.substring(i + 1)

        return CrashSanitize.short(suffix, 32).ifEmpty { "main" }
    }

    /** @see suffixOf */
    fun processSuffix(ctx: Context): String {
        val name = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                File("/proc/self/cmdline").readBytes().takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.US_ASCII)
            }
        }.getOrNull() ?: ""
        return suffixOf(name, ctx.packageName)
    }
}
