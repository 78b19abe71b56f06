/*
 * Bridges the pure verdict machine NaviEntryWatch to the live app for one navigation session at a
 * time. begin resets all singleton state, records t0 and subscribes to foreground changes. Page,
 * stop, cancel, guide and foreground reports then reach the current watch through transition as
 * millisecond offsets from t0. apply turns each returned Verdict into logging and, on terminal
 * verdicts, stopWatching plus optional rollback and caller hooks. begin must run before the page
 * reports, because current only accepts the session number that begin stored.
 */
package cn.galnevia.app.navi

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import cn.galnevia.app.diag.ForegroundSession
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 起导航页的观察：把纯判定状态机（[NaviEntryWatch]）接进真实环境——起页时刻、
 * 页面建/显、各前后台时刻、引导回调，再把判定结论落到副作用
 * （确认扣次 / 整路由回滚）。
 *
 * 各入口报的事实靠"起页至今的单调时差"定序。
 */
object NaviEntry {

    /**
     * apply calls up and failed only after stopWatching has nulled hooks, so it captures the
     * reference in a local first.
     */
    interface Hooks {
        /** 新页看得见了。 */
        fun shown()

        /** 确认进了导航页——调用方扣次。 */
        fun up()

        /** 判失败——调用方走自己那份回滚。 */
        fun failed()
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the exact Runnables that postChecks queued, so removeChecks can cancel them without
     * touching other posts on the shared main Handler.
     */
    private val checks = ArrayList<Runnable>(3)
    /**
     * Lets only one guide callback at a time be queued to the main thread; the queued block
     * reopens it when the session no longer matches or the watch still needsGuide.
     */
    private val guidePosted = AtomicBoolean(false)
    /**
     * Kept as one stored instance so removeResumedListener gets the same function object that
     * addResumedListener registered.
     */
    private val onResumedChanged: (Boolean) -> Unit = { anyResumed -> foregroundChanged(anyResumed) }

    /** 当前这程对应的判定；起下一次导航（[begin]）时换新。 */
    private var watch: NaviEntryWatch? = null
    private var hooks: Hooks? = null
    /**
     * Zero never matches in current, so reports carrying session 0 are dropped.
     */
    private var session = 0L
    private var t0 = 0L
    private var listening = false

    /** 导航页的弱引用：回滚只 finish 这一页。 */
    private var page: WeakReference<Activity>? = null

    /** 引导回调的总开关：[begin] 打开，进入终态后关上。 */
    @Volatile private var wantGuide = false

    /** 起页至今的单调时差（[SystemClock.uptimeMillis]）。 */
    private fun now(): Long = SystemClock.uptimeMillis() - t0

    private fun note(s: String) = NaviDebug.note("navi-entry $s")

    /**
     * startActivity 已返回后调用：作废上一轮观察，记 t0、挂前后台监听、排核查。
     */
    fun begin(session: Long, hooks: Hooks) {
        stopWatching() // 上一轮未了结的观察作废、摘掉旧监听
        this.session = session
        this.hooks = hooks
        watch = NaviEntryWatch()
        page = null
        t0 = SystemClock.uptimeMillis()
        guidePosted.set(false)
        wantGuide = true
        ForegroundSession.addResumedListener(onResumedChanged)
        listening = true
        // 起页瞬间若已在后台，按后台记
        if (!ForegroundSession.anyResumed) transition { background(0L) }
        postChecks()
        note("起页后:第 $session 程 startActivity 已返回,等导航页看得见(前台计 10 秒)")
    }

    /** 本轮 session 的判定；session 不符或为 0 时为 null。 */
    private fun current(session: Long): NaviEntryWatch? =
        watch?.takeIf { session != 0L && session == this.session }

    /** 导航页建好时报：记住真页（回滚时 finish 它）。 */
    fun pageCreated(session: Long, activity: Activity) {
        val w = current(session) ?: return
        page = WeakReference(activity)
        w.created()
    }

    /**
     * 真页看得见了。false = 已判失败，调用方别按成功路径走。
     */
    fun pageShown(session: Long): Boolean {
        // A stale or unknown session answers true, so such callers carry on as if the page had
        // succeeded.
        val w = current(session) ?: return true
        transition { shown(now()) }
        return !w.failed
    }

    /** 页加不出来的事实。 */
    fun pageMountFailed(session: Long) {
        current(session)?.let { transition { mountFailed(now()) } }
    }

    /** 本程是否已判失败。 */
    fun abandoned(session: Long): Boolean = current(session)?.failed == true

    /** 页销毁时清引用：只清确为这页的。 */
    fun pageGone(activity: Activity) {
        if (page?.get() === activity) page = null
    }

    /**
     * 导航会话停了的事实。须落主线程。
     */
    fun sessionStopped(session: Long) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { sessionStopped(session) }
            return
        }
        current(session)?.let { transition { closed(now()) } }
    }

    /** 取消本程的事实。 */
    fun cancel(session: Long) {
        current(session)?.let { transition { cancel(now()) } }
    }

    /**
     * 引导回调：观察期内（[wantGuide]）且门（[guidePosted]）未关时，投主线程判一次。
     *
     * @param callback 回调里携带的字段。
     */
    fun guideCallback(callback: String) {
        if (!wantGuide || !guidePosted.compareAndSet(false, true)) return
        // Reads the companion's session at arrival; if it differs from the one begin stored, the
        // posted block finds no watch.
        val s = NaviCompanion.session
        // Captured before posting so main-thread delay is not counted: a callback at t0+4000 that
        // runs 50 ms later is still judged at 4000.
        val up = SystemClock.uptimeMillis()
        main.post {
            val w = current(s)
            if (w == null) {
                // 已不是本程——重开门
                guidePosted.set(false)
                return@post
            }
            transition { guide(callback, up - t0) }
            // 判定仍要引导回调时重开门，容许再收一条
            if (w.needsGuide) guidePosted.set(false)
        }
    }

    private fun foregroundChanged(anyResumed: Boolean) {
        val w = watch
        // Once the watch no longer wantsGuide, foreground changes are ignored and no checks are
        // rescheduled.
        if (w == null || !w.wantsGuide) return
        val t = now()
        transition { if (anyResumed) foreground(t) else background(t) }
        if (anyResumed) postChecks() else removeChecks() // 退后台撤掉核查
    }

    /**
     * 按判定要的节奏重排核查；判定处于暂停（后台）时不排，回前台由 [foregroundChanged] 再排。
     */
    private fun postChecks() {
        removeChecks()
        val w = watch ?: return
        if (w.paused) return
        val s = session
        // Each delay is queued relative to the current offset, so a resume reschedules from that
        // moment rather than from t0.
        for (delay in w.pendingChecks(now())) {
            val r = Runnable {
                // A Runnable that outlives its session only checks against the watch when the
                // session is unchanged.
                if (session == s) transition { check(now()) }
            }
            checks += r
            main.postDelayed(r, delay)
        }
    }

    private fun removeChecks() {
        for (r in checks) main.removeCallbacks(r)
        checks.clear()
    }

    // ---- 判定 → 副作用落地 ----

    private fun transition(f: NaviEntryWatch.() -> NaviEntryWatch.Verdict?) {
        val w = watch ?: return
        apply(f(w))
    }

    private fun apply(v: NaviEntryWatch.Verdict?) {
        when (v) {
            null, NaviEntryWatch.Verdict.None -> Unit
            is NaviEntryWatch.Verdict.Waiting -> note(v.note)
            is NaviEntryWatch.Verdict.Shown -> {
                note("看得见(+${NaviEntryWatch.secs(v.atMs)}s)")
                val h = hooks
                h?.shown()
                val up = v.up
                if (up != null) {
                    note(
                        "页起来:${up.callback}(早于看得见 ${v.atMs - up.atMs}ms)→ 确认扣次",
                    )
                    // Terminal state: checks, listener and the guide gate are shut before the hook
                    // runs.
                    stopWatching() // 终态
                    h?.up()
                }
            }

            is NaviEntryWatch.Verdict.Up -> {
                note("页起来:${v.guide.callback}(距看得见 ${v.sinceShownMs}ms)→ 确认扣次")
                val h = hooks
                stopWatching()
                h?.up()
            }

            is NaviEntryWatch.Verdict.Fail -> {
                Log.w("galnevia", "进导航页判失败:${v.reason}")
                note("判失败:${v.reason} → 回滚、不扣、不消费内测开关")
                val h = hooks
                stopWatching()
                rollback()
                h?.failed()
            }

            is NaviEntryWatch.Verdict.Abandon -> {
                note("作废:${v.reason} → 回滚、不扣")
                stopWatching()
                rollback()
            }

            is NaviEntryWatch.Verdict.ClosedUnconfirmed -> {
                note(v.note)
                stopWatching()
            }
        }
    }

    /** 进入终态：撤核查、关引导回调开关、丢掉 hooks、摘前后台监听。 */
    private fun stopWatching() {
        removeChecks()
        wantGuide = false
        hooks = null
        if (listening) {
            ForegroundSession.removeResumedListener(onResumedChanged)
            listening = false
        }
    }

    /**
     * 回滚：本程导航会话还在就停掉，再 finish 掉已建、未在关闭中的导航页。
     */
    private fun rollback() {
        // Stops the companion only while it is still on this session, so a newer session it
        // started is left running.
        if (NaviCompanion.navigating && NaviCompanion.session == session) NaviCompanion.stop()
        val a = page?.get()
        // Skips a page that is already finishing or destroyed, so finish is not requested twice.
        if (a != null && !a.isFinishing && !a.isDestroyed) {
            note("导航页已建、还没看得见 → 关页")
            a.finish()
        }
        page = null
    }
}
