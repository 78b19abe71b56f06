/*
 * Decides whether to launch the POST_NOTIFICATIONS request, and stores its outcome in shared
 * preferences under one flag. The Context overload gathers the SDK level, the grant state, the
 * stored asked flag and the rationale signal, then defers to the pure overload. noteResult must be
 * called after each request so that a denial stops later automatic asks.
 */
package cn.galnevia.app.rally.intercom

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * POST_NOTIFICATIONS 许可提不提。只在从未问过，或系统仍给出 rationale 时请求；
 * 被拒后记下"已问过"，之后不再自动请求。
 */
object IntercomNotify {

    /** 此刻要不要发起这次通知许可请求。 */
    fun askable(ctx: Context, activity: Activity?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // Without an Activity the rationale cannot be queried, so it counts as false, and a user
        // who was already asked is not asked again.
        val rationale = if (activity != null) {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            false
        }
        return askable(Build.VERSION.SDK_INT, granted, prefs(ctx).getBoolean(KEY_ASKED, false), rationale)
    }

    /** 记下请求结果：允许 = 清掉"已问过"；拒绝 = 记为已问过。 */
    fun noteResult(ctx: Context, granted: Boolean) {
        val sp = prefs(ctx)
        sp.edit().apply {
            // A grant removes the key instead of storing false, because reads default to false and
            // so both mean never asked.
            if (granted) remove(KEY_ASKED) else putBoolean(KEY_ASKED, true)
        }.apply()
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("galnevia", Context.MODE_PRIVATE)

    private const val KEY_ASKED = "wt.intercom.notifyAsked"

    /**
     * API33 以下运行时无此权限：永远不问。
     * 33+：未授予时，从未问过才问；问过的只在系统仍给出 rationale 时再问。
     */
    fun askable(sdk: Int, granted: Boolean, asked: Boolean, rationale: Boolean): Boolean =
        sdk >= Build.VERSION_CODES.TIRAMISU && !granted && (!asked || rationale)
}
