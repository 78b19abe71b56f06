/*
 * Reads the system's recorded exit reasons for this package and reduces the newest main-process
 * record to an ExitMark.
 */
package cn.galnevia.app.navi

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** 读系统记下的本应用进程退出原因(`ApplicationExitInfo`,API 30+) */
object NaviExit {

    /** 本应用主进程最近的那条退出;API<30 或拿不到时回 null */
    fun last(ctx: Context): ExitMark? {
        if (Build.VERSION.SDK_INT < 30) return null
        val am = (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager) ?: return null
        // Asks for at most 8 records; any thrown exception becomes null.
        return runCatching { am.getHistoricalProcessExitReasons(ctx.packageName, 0, 8) }.getOrNull()
            ?.filter { it.processName == ctx.packageName }
            ?.maxByOrNull { it.timestamp }
            ?.let { ExitMark(it.reason, it.timestamp, it.description) }
    }
}
