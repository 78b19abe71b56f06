/*
 * Records SDK authorization outcomes under SDK_AUTH through Diag's once-per-launch calls.
 * Broadcasts reach a lazily built receiver that register installs on the application context, and
 * other code calls mapResult, naviAuth and naviInitFailed directly. Numeric codes go through
 * reason, and mapResult treats 0 as success.
 */
package cn.galnevia.app.diag

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

object DiagSDKAuth {
    private val registered = AtomicBoolean(false)
    private val receiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "permission check ok" -> DiagSDKAuth.mapResult(0)
                    "permission check error" -> {
                        // error_code 可能以 Int 或 String 形式传入；非数字值或 0 按未知处理。
                        val raw = intent.extras?.get("error_code")
                        val n = (raw as? Int) ?: (raw as? String)?.trim()?.toIntOrNull() ?: Int.MIN_VALUE
                        // mapResult treats 0 as success, so an error broadcast carrying 0 is
                        // remapped to Int.MIN_VALUE, which reason turns into UNKNOWN.
                        DiagSDKAuth.mapResult(if (n == 0) Int.MIN_VALUE else n)
                    }
                    "network error" -> Diag.failOncePerLaunch(DiagStage.SDK_AUTH, DiagReason.NETWORK)
                }
            }
        }
    }

    fun reason(code: Int): DiagReason = when (code) {
        -200 -> DiagReason.SERVER
        -300, -11 -> DiagReason.NETWORK
        201, 101, 102, 252 -> DiagReason.KEY_REJECTED
        301, 302 -> DiagReason.QUOTA
        200, 202 -> DiagReason.KEY_REJECTED
        else -> DiagReason.UNKNOWN
    }

    fun mapResult(code: Int) {
        if (code == 0) Diag.okOncePerLaunch(DiagStage.SDK_AUTH) else Diag.failOncePerLaunch(DiagStage.SDK_AUTH, reason(code))
    }

    fun naviInitFailed() = Diag.failOncePerLaunch(DiagStage.SDK_AUTH, DiagReason.SDK_INIT)

    /**
     * naviAuth passes the default rules, whose broken set is empty, so status 0 records ok and a
     * nonzero status records a failure. Under rules marked NAVI_AUTH_OK_SILENT, status 0 would
     * record nothing.
     */
    fun naviAuth(status: Int) {
        if (naviAuthRecordsOk(status)) Diag.okOncePerLaunch(DiagStage.SDK_AUTH)
        else if (status != 0) Diag.failOncePerLaunch(DiagStage.SDK_AUTH, reason(status))
    }

    fun naviAuthRecordsOk(status: Int, rules: DiagRules = DiagRules()): Boolean =
        status == 0 && DiagBreak.NAVI_AUTH_OK_SILENT !in rules.broken

    fun register(ctx: Context) {
        // compareAndSet lets only the first caller register. If registration throws, the flag is
        // cleared so a later call can try again.
        if (registered.compareAndSet(false, true)) {
            runCatching {
                val f = IntentFilter().apply {
                    addAction("permission check ok")
                    addAction("permission check error")
                    addAction("network error")
                }
                ContextCompat.registerReceiver(ctx.applicationContext, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
            }.onFailure { registered.set(false) }
        }
    }
}
