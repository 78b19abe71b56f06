/*
 * Detects at startup whether notifications are blocked, and reports it at most once per launch
 * under the push stage. launchCheck caches the application context and reads the notification
 * permission, the system notification switch and a stored flag saying whether the permission was
 * requested. It passes these to the pure classify. noteAsked writes that flag through the cached
 * context, so it does nothing until launchCheck has run.
 */
package cn.galnevia.app.diag

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 推送通道诊断：启动期调一次 [launchCheck]，有问题时写进 [DiagStage.PUSH] 槽位。
 * [noteAsked] 记录是否已经弹过通知权限请求。
 */
object DiagPush {
    private const val ASKED = "wt_diag_push_asked"

    private var app: Context? = null

    /**
     * 纯函数：由 SDK 版本、权限、通知开关和"是否已请求过"判定推送状态，正常时返回 null。
     * API 33+ 上还没请求过权限时不算拒绝，除非 [DiagBreak.PUSH_NOT_ASKED_AS_DENIED] 打开。
     */
    fun classify(sdkInt: Int, granted: Boolean, enabled: Boolean, asked: Boolean, rules: DiagRules = DiagRules()): DiagReason? = when {
        // An enabled switch wins, so a missing permission alone is never reported.
        enabled -> null
        // 无权限但还没请求过：不算拒绝
        sdkInt >= 33 && !granted && !asked ->
            if (rules.broken.contains(DiagBreak.PUSH_NOT_ASKED_AS_DENIED)) DiagReason.DENIED else null
        else -> DiagReason.DENIED
    }

    fun launchCheck(ctx: Context) {
        val a = ctx.applicationContext
        // Kept so that noteAsked can write the flag later.
        app = a
        // API 33 以下没有 POST_NOTIFICATIONS 运行时权限，视为已授予
        val granted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // 查询失败时按已开启处理，不误报
        val nm = runCatching { NotificationManagerCompat.from(a).areNotificationsEnabled() }.getOrDefault(true)
        // Reads the same file and key that noteAsked writes; it is false until noteAsked succeeds.
        val asked = a.getSharedPreferences("galnevia", Context.MODE_PRIVATE).getBoolean(ASKED, false)
        // On SDK 32 with the switch off this gives DENIED. On SDK 34 with no permission and no
        // request yet, it gives null.
        classify(Build.VERSION.SDK_INT, granted, nm, asked)
            ?.let { Diag.failOncePerLaunch(DiagStage.PUSH, it) }
    }

    /** 记录已请求过通知权限；尚未 [launchCheck] 时不做事，写入失败忽略。 */
    fun noteAsked() {
        app?.let { runCatching { it.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit().putBoolean(ASKED, true).apply() } }
    }
}
