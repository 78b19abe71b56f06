/*
 * Entry activity for external links. It parses the intent data with RouteDeepLink.parse and logs
 * only the scheme and link category. If navigation or the trip summary is not in the way, it
 * passes the target to RouteDeepLink.open and starts MainActivity; otherwise a toast says the
 * target will open later. Every path ends in leave(), and the target stays in the RouteDeepLink
 * singleton after this activity is gone.
 */
package cn.galnevia.app.link

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import cn.galnevia.app.MainActivity

/**
 * 站外深链入口:解析 intent 的 data,能开就交给 [RouteDeepLink] 并拉起主界面,
 * 放不下时 Toast 说明原因,随后自己退出。
 */
class RouteLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent?.data
        val target = RouteDeepLink.parse(data)
        // 只记 scheme 与解析类别,不记完整链接。
        Log.i(TAG, "站外深链:scheme=${data?.scheme} 解析=${
            when (target) {
                is RouteDeepLink.Target.Route -> "路线"
                is RouteDeepLink.Target.Ride -> "约伴"
                is RouteDeepLink.Target.Club -> "俱乐部"
                null -> "不是我们的链接"
            }
        }")
        if (target == null) {
            // 不是我们的链接:没有让位原因时照常打开主界面。
            if (RouteDeepLink.deferReason() == RouteDeepLink.Deferred.NONE) openMain()
            leave()
            return
        }
        // open either sets the observed target or parks it in a single slot, so a later blocked
        // link replaces an earlier parked one.
        when (val why = RouteDeepLink.open(target)) {
            RouteDeepLink.Deferred.NONE -> openMain()
            else -> Toast.makeText(applicationContext, toastFor(why, target), Toast.LENGTH_LONG).show()
        }
        leave()
    }

    /** 是任务根时连任务一起收掉,否则只关自己。 */
    private fun leave() = if (isTaskRoot) finishAndRemoveTask() else finish()

    /**
     * 是任务根时用 LAUNCHER intent 在新任务里拉起主界面;否则在当前任务里 SINGLE_TOP + CLEAR_TOP 拉起。
     */
    private fun openMain() {
        // As task root, this activity was launched on its own, so MainActivity starts as a
        // launcher-style new task. Otherwise CLEAR_TOP with SINGLE_TOP reuses the existing
        // MainActivity in this task.
        val rootIt = isTaskRoot
        runCatching {
            startActivity(
                if (rootIt) Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                else Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }.onFailure { Log.e(TAG, "路线深链:打不开主界面 ${it.message}") }
    }

    private fun toastFor(why: RouteDeepLink.Deferred, t: RouteDeepLink.Target): String {
        val obj = when (t) {
            is RouteDeepLink.Target.Route -> "这条路线"
            is RouteDeepLink.Target.Ride -> "这条约伴"
            is RouteDeepLink.Target.Club -> "这个俱乐部"
        }
        return when (why) {
            RouteDeepLink.Deferred.SUMMARY -> "本次行程小结还开着,点「完成」后会打开$obj"
            // NONE is listed only to make the when exhaustive.
            RouteDeepLink.Deferred.NONE, RouteDeepLink.Deferred.NAVIGATING ->
                "导航进行中,结束导航后会打开$obj" // NONE 不达此
        }
    }

    private companion object {
        const val TAG = "galnevia"
    }
}
