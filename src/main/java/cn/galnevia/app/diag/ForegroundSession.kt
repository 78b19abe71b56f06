/*
 * Counts started and resumed activities from lifecycle callbacks and, while any activity is
 * started, keeps a timestamp-plus-version footprint in prefs. takePrevious must run first at
 * startup: it stores the application context that stamp and the stop path need, reads and clears
 * the last run's footprint, and returns it for ExitInfoCollector. The started count drives the
 * footprint and CrashHandler.foreground, while the resumed count drives the listeners and
 * anyResumed.
 */
package cn.galnevia.app.diag

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviVoice
import cn.galnevia.app.ui.navi.NaviActivity

/**
 * 前/后台追踪：任一 Activity started 即前台；前台期间在 prefs 留足迹（时间戳 + 版本标签），
 * 全部 Activity 停止（进入后台）时清掉。下次启动若足迹还在，说明上次在前台时进程消失。
 *
 * 另外维护 resumed 计数：第一个 Activity 恢复 / 最后一个暂停时通知 resumed 监听者。
 */
object ForegroundSession : Application.ActivityLifecycleCallbacks {

    const val PREFS = "wt_crash"
    private const val KEY_FG_AT = "wt_fg_at" // Activity 启动/恢复时刷新；>0 即"上次前台运行过"
    // "versionName|versionCode"，与 fg_at 同步写，下次启动用它标记上次运行的版本
    private const val KEY_FG_VER = "wt_fg_ver"

    /**
     * atMs is 0 when no footprint was found, and the version parts are null when missing or empty.
     */
    class Previous(val atMs: Long, val versionName: String?, val versionCode: String?)

    private var resumed = 0
    private var started = 0
    /**
     * This stays null until takePrevious runs; before then, stamp and the background cleanup do
     * nothing.
     */
    private var ctx: Context? = null

    /** 取上次运行的前台足迹（并清掉）。 */
    fun takePrevious(context: Context): Previous {
        ctx = context.applicationContext
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = sp.getLong(KEY_FG_AT, 0L)
        val ver = sp.getString(KEY_FG_VER, null)
        if (at != 0L || ver != null) sp.edit().remove(KEY_FG_AT).remove(KEY_FG_VER).apply()
        // A stored "2.1|" gives name 2.1 and code null, and a value without a bar yields only a
        // name.
        val (vn, vc) = ver?.split('|')
            ?.let { it.getOrNull(0)?.takeIf(String::isNotEmpty) to it.getOrNull(1)?.takeIf(String::isNotEmpty) }
            ?: (null to null)
        return Previous(at, vn, vc)
    }

    private fun stamp() {
        val c = ctx ?: return
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_FG_AT, System.currentTimeMillis())
            .putString(KEY_FG_VER, "${BuildConfig.VERSION_NAME}|${BuildConfig.VERSION_CODE}")
            .apply()
    }

    override fun onActivityStarted(a: Activity) {
        if (++started == 1) {
            CrashHandler.foreground = true
            stamp()
        }
    }

    override fun onActivityResumed(a: Activity) {
        CrashHandler.naviForeground(a is NaviActivity)
        // The footprint is restamped on every resume, so its time tracks the latest foreground
        // moment rather than only the first start.
        stamp()
        if (++resumed == 1) {
            // 第一个 Activity 恢复：通知监听者（拷贝一份，允许回调里增删监听）
            for (listener in resumedListeners.toList()) listener(true)
        }
    }

    /**
     * Duplicate adds are ignored, and lambdas compare by identity, so callers must remove the same
     * instance they added.
     */
    private val resumedListeners = ArrayList<(Boolean) -> Unit>(1)

    val anyResumed: Boolean get() = resumed > 0

    fun addResumedListener(l: (Boolean) -> Unit) {
        if (!resumedListeners.contains(l)) resumedListeners.add(l)
    }

    fun removeResumedListener(l: (Boolean) -> Unit) {
        resumedListeners.remove(l)
    }

    override fun onActivityStopped(a: Activity) {
        // The count is clamped at 0, so an unmatched stop cannot push it negative and break the
        // later started == 1 test.
        started = (started - 1).coerceAtLeast(0)
        if (started == 0) {
            // 进入后台：导航中提示语音，并清掉前台足迹
            if (!a.isChangingConfigurations && NaviCompanion.navigating) {
                NaviVoice.appDidEnterBackground()
            }
            CrashHandler.foreground = false
            ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
                ?.remove(KEY_FG_AT)
                ?.remove(KEY_FG_VER)
                ?.apply()
        }
    }

    override fun onActivityPaused(a: Activity) {
        resumed = (resumed - 1).coerceAtLeast(0)
        if (resumed == 0) {
            for (listener in resumedListeners.toList()) listener(false)
        }
    }

    override fun onActivityDestroyed(a: Activity) {
        if (a is NaviActivity) {
            CrashHandler.naviForeground(false)
        }
    }

    override fun onActivityCreated(a: Activity, b: Bundle?) {}

    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
}
