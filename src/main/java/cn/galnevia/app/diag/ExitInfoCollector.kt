/*
 * Turns the system's record of past process deaths into crash store entries once per launch.
 * collect picks a source by API level: on 30 and up, collectAei walks
 * getHistoricalProcessExitReasons oldest first. It skips entries at or below a persisted timestamp
 * watermark or before the agreement time, and handle routes the rest by reason into crash, anr,
 * native or exit reports. Below 30, collectLegacy infers an abnormal exit from the footprint
 * ForegroundSession left. Each report gets a fresh random session id, and the return value counts
 * writes CrashStore accepted.
 */
package cn.galnevia.app.diag

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/**
 * Android 11+ 的 getHistoricalProcessExitReasons（系统替我们持久记录）。启动后捞一次：
 *
 *   - CRASH(4)              → 策略：沿用 Java handler 已落盘的 crash 文件（同次崩溃则跳过，
 *                             只补"没触发 handler 的"）；没有 handler 文件才记一条 exitOnly，
 *                             避免双份。
 *   - ANR(6)                → 写一份 anr 文件（trace 来自 ApplicationExitInfo.traceInputStream，
 *                             Android 11 起提供）。
 *   - CRASH_NATIVE(5)       → 写一份 native 文件（Android 12+ traceInputStream 是 tombstone，
 *                             喂 TombstoneLite 解析）。
 *   - 其它 kill（LMK/信号/冻结/依赖/资源超限/初始化失败/其它）→ 写 exit 记录。importance 门控：
 *                             importance ≤ 230（可感知及以上）才写，后台状态下被杀不写。
 *   - 用户滑掉/主动停止、USER_REQUESTED、EXIT_SELF、权限变更、包状态变化/更新 → 不写
 *                             （正常行为，不是异常退出）。
 *
 * 低版本兜底（collectLegacy）：<30 无 AEI 源，上次前台运行在 prefs 留了足迹（ForegroundSession），
 * 没有任何崩溃记录地消失 = 异常退出 → 写 exit 记录。
 */
object ExitInfoCollector {

    /**
     * Stored in ForegroundSession.PREFS, this holds the newest exit timestamp already examined, so
     * each system entry is looked at once across launches, including entries that were skipped.
     */
    private const val KEY_WATERMARK = "wt_crash_aei_ts"
    /**
     * The set lists REASON_* names declared below it; as const vals they are inlined, so
     * declaration order does not matter.
     */
    private val exitReasons = setOf(REASON_LOW_MEMORY, REASON_SIGNALED, REASON_EXCESSIVE_RESOURCE_USAGE, REASON_FREEZER, REASON_INITIALIZATION_FAILURE, REASON_DEPENDENCY_DIED, REASON_OTHER) // LMK/SIGNALED/EXCESSIVE_RESOURCE_USAGE/FREEZER/INITIALIZATION_FAILURE/DEPENDENCY_DIED/OTHER
    /**
     * These values match the ApplicationExitInfo.REASON_* integers, so info.reason is compared
     * with them directly.
     */
    private const val REASON_EXIT_SELF = 1
    private const val REASON_SIGNALED = 2
    private const val REASON_LOW_MEMORY = 3
    private const val REASON_CRASH = 4
    private const val REASON_CRASH_NATIVE = 5
    private const val REASON_ANR = 6
    private const val REASON_INITIALIZATION_FAILURE = 7
    private const val REASON_PERMISSION_CHANGE = 8
    private const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    private const val REASON_USER_REQUESTED = 10
    private const val REASON_USER_STOPPED = 11
    private const val REASON_DEPENDENCY_DIED = 12
    private const val REASON_OTHER = 13
    private const val REASON_FREEZER = 14
    private const val REASON_PACKAGE_STATE_CHANGE = 15
    private const val REASON_PACKAGE_UPDATED = 16
    /**
     * Byte caps handed to readCapped: 256 KiB for ANR trace text and 4 MiB for native tombstone
     * data.
     */
    private const val TRACE_CAP = 256 * 1024
    private const val TOMBSTONE_CAP = 4 * 1024 * 1024
    /**
     * A handler crash file at 12_000 ms matches an AEI crash at 15_000 ms (difference 3_000) but
     * not one at 17_500 ms (difference 5_500).
     */
    private const val SAME_CRASH_MS = 5000L

    /**
     * Unknown codes fall back to REASON_<n>, so 17 gives REASON_17. This name is both the exit
     * report text and the exitInfo reason field.
     */
    fun reasonName(reason: Int): String = when (reason) {
        REASON_EXIT_SELF -> "REASON_EXIT_SELF"
        REASON_SIGNALED -> "REASON_SIGNALED"
        REASON_LOW_MEMORY -> "REASON_LOW_MEMORY"
        REASON_CRASH -> "REASON_CRASH"
        REASON_CRASH_NATIVE -> "REASON_CRASH_NATIVE"
        REASON_ANR -> "REASON_ANR"
        REASON_INITIALIZATION_FAILURE -> "REASON_INITIALIZATION_FAILURE"
        REASON_PERMISSION_CHANGE -> "REASON_PERMISSION_CHANGE"
        REASON_EXCESSIVE_RESOURCE_USAGE -> "REASON_EXCESSIVE_RESOURCE_USAGE"
        REASON_USER_REQUESTED -> "REASON_USER_REQUESTED"
        REASON_USER_STOPPED -> "REASON_USER_STOPPED"
        REASON_DEPENDENCY_DIED -> "REASON_DEPENDENCY_DIED"
        REASON_OTHER -> "REASON_OTHER"
        REASON_FREEZER -> "REASON_FREEZER"
        REASON_PACKAGE_STATE_CHANGE -> "REASON_PACKAGE_STATE_CHANGE"
        REASON_PACKAGE_UPDATED -> "REASON_PACKAGE_UPDATED"
        else -> "REASON_$reason"
    }

    /** 启动入口：≥30 捞 AEI，<30 兜底读 prefs。返回新写下的记录数。 */
    fun collect(ctx: Context, agreedAtMs: Long, previous: ForegroundSession.Previous): Int =
        if (Build.VERSION.SDK_INT >= 30) collectAei(ctx, agreedAtMs)
        else collectLegacy(agreedAtMs, previous)

    /** Android 11 以下：用上次前台运行留下的足迹推断"异常退出"。 */
    private fun collectLegacy(agreedAtMs: Long, previous: ForegroundSession.Previous): Int {
        // atMs is 0 when no footprint survived, meaning the last run went to the background
        // normally or never started an activity.
        val at = previous.atMs
        if (at <= 0 || at < agreedAtMs) return 0 // 上次运行时协议尚未同意 → 不留档
        // 上次若已留过崩溃记录，认它了，不重复记
        if (CrashStore.list().any { it.kind == "crash" && it.occurredAtMs >= at - 10_000L }) return 0
        val session = UUID.randomUUID().toString()
        // The process is fixed to main because no system record names it. The text carries the
        // running API level, as in abnormal_exit_api28, and the version comes from the previous
        // run rather than the current build.
        val report = CrashReport.exitOnly(
            session,
            "exit",
            at,
            envOf(previous.versionName, previous.versionCode),
            "main",
            "abnormal_exit_api${Build.VERSION.SDK_INT}",
            J.Obj().put("foreground", true).put("exitInfo", J.Null),
        )
        return if (CrashStore.write(at, "exit", session, report)) 1 else 0
    }

    private fun collectAei(ctx: Context, agreedAtMs: Long): Int {
        // A missing service or failed query returns 0 without touching the watermark, so the same
        // entries are retried next launch.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
        val prefs = ctx.getSharedPreferences(ForegroundSession.PREFS, Context.MODE_PRIVATE)
        val watermark = prefs.getLong(KEY_WATERMARK, 0L)
        // The query asks for at most the 20 most recent entries for this package, with pid 0
        // meaning any process; older entries are never seen.
        val list = runCatching { am.getHistoricalProcessExitReasons(ctx.packageName, 0, 20) }
            .getOrNull() ?: return 0
        var written = 0
        var newest = watermark
        for (info in list.sortedBy { it.timestamp }) {
            if (info.timestamp <= watermark) continue
            // The watermark advances before the agreement check and before handle, so skipped or
            // failing entries are consumed. With watermark 100, entries 90, 150 and 200, and
            // agreement at 180: 90 is skipped, 150 is consumed unwritten, 200 is handled, and the
            // watermark becomes 200.
            newest = maxOf(newest, info.timestamp)
            if (info.timestamp < agreedAtMs) continue // 协议同意之前的退出不留档
            // A throw while building or writing one report is swallowed, so later entries are
            // still handled.
            runCatching { if (handle(info)) written++ }
        }
        if (newest != watermark) prefs.edit().putLong(KEY_WATERMARK, newest).apply()
        return written
    }

    /**
     * The result is true only when CrashStore wrote a report. Version name and code come from the
     * process state summary the dead process published, and envOf turns them into empty strings
     * when they are absent or unparseable.
     */
    private fun handle(info: ApplicationExitInfo): Boolean {
        val reason = info.reason
        val process = CrashHandler.suffixOf(info.processName ?: "", "")
        val at = info.timestamp
        val session = UUID.randomUUID().toString()
        val exitInfoJson = exitInfoJ(info)
        val (versionName, versionCode) = CrashHandler.parseSummary(summaryOf(info))
            ?.let { it.first to it.second } ?: (null to null)
        val env = envOf(versionName, versionCode)

        when (reason) {
            REASON_CRASH -> {
                // 同次崩溃若 Java handler 已落过档就沿用那份，AEI 只在没留档时才补
                val dup = CrashStore.list().any {
                    it.kind == "crash" && kotlin.math.abs(it.occurredAtMs - at) < SAME_CRASH_MS
                }
                if (dup) return false
                val report = CrashReport.exitOnly(session, "crash", at, env, process, "Java crash (no handler file)",
                    J.Obj().put("exitInfo", exitInfoJson))
                return CrashStore.write(at, "crash", session, report)
            }
            REASON_ANR -> {
                val trace = runCatching {
                    // A null or throwing trace stream still produces an anr report, just with a
                    // null trace.
                    info.traceInputStream?.use { readCapped(it, TRACE_CAP) }
                }.getOrNull()
                val report = CrashReport.anr(session, at, env, process,
                    trace?.toString(Charsets.UTF_8),
                    info.description,
                    exitInfoJson)
                return CrashStore.write(at, "anr", session, report)
            }
            REASON_CRASH_NATIVE -> {
                // On API 30, or when reading or parsing fails, parsed is null and the report still
                // carries info.status.
                val parsed = if (Build.VERSION.SDK_INT >= 31) {
                    val raw = runCatching {
                        info.traceInputStream?.use { readCapped(it, TOMBSTONE_CAP) }
                    }.getOrNull()
                    raw?.let { runCatching { TombstoneLite.parse(it) }.getOrNull() }
                } else null // Android 11 上不解析 tombstone
                val report = CrashReport.native(session, at, env, process, parsed, info.status, exitInfoJson)
                return CrashStore.write(at, "native", session, report)
            }
            in exitReasons -> {
                // Lower importance means more foreground, so importance 400, for example, fails
                // this check and nothing is written.
                val fg = info.importance <= 230
                if (!fg) return false
                val report = CrashReport.exitOnly(session, "exit", at, env, process, reasonName(reason),
                    J.Obj().put("exitInfo", exitInfoJson))
                return CrashStore.write(at, "exit", session, report)
            }
            // USER_STOPPED(用户滑掉)/USER_REQUESTED(用户主动停)/EXIT_SELF/PACKAGE_*(更新替换) → 非异常，不留档
            else -> return false
        }
    }

    private fun summaryOf(info: ApplicationExitInfo): String? =
        runCatching { info.processStateSummary }.getOrNull()?.let { String(it, Charsets.US_ASCII) }

    /**
     * The screen field is the third part of the parsed summary, or empty when there is none.
     */
    private fun exitInfoJ(info: ApplicationExitInfo): J.Obj {
        val summary = CrashHandler.parseSummary(summaryOf(info))
        return J.Obj()
            .put("reason", reasonName(info.reason))
            .put("status", info.status)
            .put("description", CrashSanitize.text(info.description, CrashSanitize.EXIT_DESC_MAX))
            .put("importance", info.importance)
            .put("pss", info.pss)
            .put("rss", info.rss)
            .put("screen", summary?.third?.token ?: "")
    }

    /**
     * The OS fields read the current Build values, so after a system update they can differ from
     * those of the run that exited.
     */
    private fun envOf(versionName: String?, versionCode: String?): CrashReport.Env = CrashReport.Env(
        versionName ?: "",
        versionCode ?: "",
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        "${Build.MANUFACTURER} ${Build.MODEL}",
    )

    /** 输入流上限读取——防超大文件打爆内存。 */
    @Throws(IOException::class)
    private fun readCapped(input: InputStream, cap: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        // Each read asks only for the remaining room, so the result never exceeds cap. With the
        // 256 KiB cap, sixteen full 16 KiB reads fill it and the loop stops.
        while (out.size() < cap) {
            val n = input.read(buf, 0, minOf(buf.size, cap - out.size()))
            if (n <= 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
