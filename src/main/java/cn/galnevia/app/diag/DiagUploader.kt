/*
 * Schedules uploads of queued diagnostic events from the main process and keeps a one-line status
 * of the latest outcome. The start method wires the cold-start, periodic foreground and
 * return-to-foreground triggers. The onConsented, onFeedbackSubmitted and onNetworkRestored entry
 * points launch run on the same IO scope. run checks the consent and backoff gate and takes the
 * busy mutex without waiting. It then passes a DiagOutbox snapshot to DiagCore.run and updates the
 * shared volatile backoff, attempt time and status line that gate and panelLine read.
 */
package cn.galnevia.app.diag

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.ProfileStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 客户端上传调度器：触发编排 + 闸门（同意版本/退避窗）+ 串行锁 + 日志。
 * 分批与退避的计算在 [DiagCore]，这里不重复实现。
 *
 * 触发：
 *  1. 冷启动随机延迟 5~15s 后首尝一次
 *  2. 前台期间每 10 分钟扫一次（只在前台且有库存时才跑）
 *  3. 回前台（距上次 attempt ≥10 分钟才补扫，防刷）
 *
 * 另有 [onConsented]、[onFeedbackSubmitted]、[onNetworkRestored] 三个外部入口。
 * 全部 [run] 调用只经 [busy] 串行。
 */
object DiagUploader {

    /** 前台定时扫描间隔，也是回前台补扫的最小间隔。 */
    private const val FOREGROUND_GAP_MS = 600_000L

    /**
     * Flips to true once in start; onNetworkRestored reads it to ignore calls made before start.
     */
    private val started = AtomicBoolean(false)

    /** 串行守卫：防止多个触发并发跑同一批次。 */
    private val busy = Mutex()

    /** 专用作用域：不依赖任何界面生命周期，随进程结束。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 本次进程内最近一次补传结果（给诊断面板显示）；初值=还没跑过。 */
    @Volatile private var lastLine: String = "本次启动还没传过"

    /** 退避窗结束时刻；在此之前闸门返回 [Gate.BACKOFF]。 */
    @Volatile private var nextAllowedMs: Long = 0L

    /**
     * Current backoff length in seconds; fed back into DiagCore.nextBackoff after each retry-later
     * round and reset to zero when a round finishes, with nextAllowedMs derived from it.
     */
    @Volatile private var backoffS: Long = 0L

    /** 上次上传失败原因是否是"传不到"——决定网络恢复时要不要清退避窗。 */
    @Volatile private var lastTransportFailed: Boolean = false

    /** 上次真正发起上传的时刻（回前台防刷用）。只在进程内有效。 */
    @Volatile private var lastAttemptMs: Long = 0L

    /**
     * 注册三档触发。只在主进程生效，幂等靠 [started]。
     */
    fun start(app: Application) {
        // compareAndSet makes any later start call return without launching a second set of loops
        // or registering the callbacks again.
        if (!CrashHandler.isMainProcess() || !started.compareAndSet(false, true)) return
        val s = scope
        // 1. 冷启动：随机延迟后首尝（闸门在 run 内判）
        s.launch {
            // Picks a whole number of seconds, so a draw of 7 gives a 7000 ms wait.
            delay((5L..15L).random() * 1000)
            run("冷启动")
        }
        // 2. 前台定时：每 10 分钟，只在前台且有库存才试。
        s.launch {
            // The loop runs for the life of the process, and the wait comes before the check, so
            // the first scan happens ten minutes after start.
            while (true) {
                delay(FOREGROUND_GAP_MS)
                if (CrashHandler.foreground) {
                    if (DiagOutbox.hasPending()) run("前台定时")
                }
            }
        }
        // 3. 回前台：与"上次 attempt"间隔 ≥10 分钟才补扫（防刷）。
        //    以 onActivityStarted 计数可见的 Activity。
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var startedCount = 0
            override fun onActivityStarted(a: Activity) {
                // Only the change from zero to one started activity counts as coming back to the
                // foreground. lastAttemptMs > 0 skips this until run has reached a real upload in
                // this process. With an attempt at t=0, returning at 9 minutes does nothing and
                // returning at 11 minutes runs.
                startedCount++
                if (startedCount == 1 && lastAttemptMs > 0L &&
                    System.currentTimeMillis() - lastAttemptMs >= FOREGROUND_GAP_MS
                ) s.launch { run("回前台") }
            }

            override fun onActivityStopped(a: Activity) {
                // The floor keeps the count from going negative when a stop arrives for an
                // activity whose start was not counted.
                startedCount = (startedCount - 1).coerceAtLeast(0)
            }

            override fun onActivityCreated(a: Activity, b: Bundle?) {}

            override fun onActivityResumed(a: Activity) {}

            override fun onActivityPaused(a: Activity) {}

            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}

            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /** 发送闸结果：未同意 / 退避窗内 / 放行。 */
    internal enum class Gate { CLOSED, BACKOFF, OPEN }

    /**
     * 纯发送闸：[DiagCore.mayUpload] 不放行 → [Gate.CLOSED]；
     * 落在退避窗内 → [Gate.BACKOFF]；否则 [Gate.OPEN]。
     */
    internal fun gate(agreedRev: Int, nowMs: Long, nextAllowedMs: Long, rules: DiagRules): Gate = when {
        // Consent is checked first, so an unconsented state reports CLOSED even while a backoff
        // window is open.
        !DiagCore.mayUpload(agreedRev, rules) -> Gate.CLOSED
        nowMs < nextAllowedMs -> Gate.BACKOFF
        else -> Gate.OPEN
    }

    /**
     * 同意落盘后触发：随机延迟 5~15s 后跑一次 [run]。只在主进程生效。
     */
    fun onConsented() {
        if (!CrashHandler.isMainProcess()) return
        kickAfterConsent(scope, (5L..15L).random() * 1000) { run(it) }
    }

    /**
     * 同意后首传调度：在 [scope] 中延迟 [delayMs] 后以触发名"同意后"调用 [runner]。
     */
    internal fun kickAfterConsent(
        scope: CoroutineScope,
        delayMs: Long,
        runner: suspend (String) -> Unit,
    ): Job =
        scope.launch {
            delay(delayMs)
            runner("同意后")
        }

    /**
     * 反馈提交成功后立即跑一次 [run]（仍受闸门与 [busy] 约束）。只在主进程生效。
     */
    fun onFeedbackSubmitted() {
        if (!CrashHandler.isMainProcess()) return
        scope.launch { run("反馈") }
    }

    /**
     * 网络恢复时捎带一次补传：上次是传输失败则先清退避窗，仍受同意闸与 [busy] 约束。
     * 须先调过 [start]。
     */
    fun onNetworkRestored() {
        if (!started.get()) return
        scope.launch {
            // The window is cleared only when the last retry was caused by a transport failure. A
            // retry for any other reason keeps its backoff even after the network returns.
            if (lastTransportFailed) nextAllowedMs = 0L
            run("网络恢复")
        }
    }

    /** 执行一轮上传（串行）。闸门：未同意 或 退避窗内 → 静默不传。 */
    suspend fun run(trigger: String) {
        // Without an application context, nothing can be read or sent, so the call returns
        // quietly.
        val app = DiagOutbox.appContext ?: return
        val prefs = app.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        val agreedRev = MainActivity.agreedPolicyRev(prefs)
        when (gate(agreedRev, System.currentTimeMillis(), nextAllowedMs, DiagOutbox.rules)) {
            Gate.CLOSED -> {
                lastLine = "未到同意版本(rev $agreedRev < 20),只存本机"
                return
            }

            Gate.BACKOFF -> return
            Gate.OPEN -> Unit
        }
        // tryLock drops an overlapping trigger instead of queuing it. Only the caller that got the
        // lock enters the try block, so the unlock in finally always matches.
        if (!busy.tryLock()) return  // 已有一轮在跑：跳过（扫描自然会再触发）
        try {
            val snapshot = DiagOutbox.uploadSnapshot()
            // An empty snapshot returns before lastAttemptMs is set, leaving the backoff and
            // status line untouched.
            if (snapshot.isEmpty()) return
            lastAttemptMs = System.currentTimeMillis()
            val report = DiagCore.run(
                events = snapshot,
                currentAccount = ProfileStore.accountId,
                token = ProfileStore.sessionToken,
                meta = DiagOutbox.meta(),
                rules = DiagOutbox.rules,
                send = { body -> DiagOutbox.send(body) },
                apply = { applied -> DiagOutbox.apply(applied) },
            )
            val stamp = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date())
            if (report.retryLater) {
                backoffS = DiagCore.nextBackoff(backoffS)
                // A backoffS of 60 puts the next allowed time 60000 ms from now.
                nextAllowedMs = System.currentTimeMillis() + backoffS * 1000
                lastTransportFailed = report.transportFailed
                lastLine = "上次 $stamp $trigger:处理 ${report.deleted} 条,其余留到下次(退避 $backoffS 秒)"
            } else {
                // A completed round clears all backoff state, so the gate opens for the next
                // trigger right away.
                backoffS = 0L
                nextAllowedMs = 0L
                lastTransportFailed = false
                lastLine = "上次 $stamp $trigger:处理 ${report.deleted} 条"
            }
            Log.i(
                "galnevia",
                "[diag-events] $trigger:${report.requests} 次请求,处理 ${report.deleted} 条" +
                    (if (report.retryLater) ",留到下次" else ""),
            )
        } finally {
            busy.unlock()
        }
    }

    /** 诊断面板一行：待传多少 + 上次补传结果。 */
    suspend fun panelLine(): String {
        val pending = DiagOutbox.pendingCount()
        return "功能事件:待上传 $pending 条 · $lastLine"
    }
}
