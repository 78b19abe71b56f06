/*
 * Handles the terminal results of a relay route calculation on the given looper. ticket names the
 * in-flight plan to settle, and the shared settled flag blocks any later message once a success
 * has set it.
 */
package cn.galnevia.app.ui.navi

import android.os.Handler
import android.os.Looper
import android.os.Message

import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.NaviRoadSwitcher
import cn.galnevia.app.navi.RoutePlanInFlight

import kotlin.jvm.internal.Ref

/** 接力算路结果：先结清在飞标记；导航仍活且未结算时挂载新路线或报失败。 */
internal class RelayOkHandler(
    private val ticket: Ref.LongRef,
    private val activity: NaviActivity,
    private val settled: Ref.BooleanRef,
    private val fail: (Boolean, String, Boolean) -> Unit,
    looper: Looper,
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        // 终态消息（1001 中断 / 1002 成功 / 1003 失败）一律先结清在飞标记；已作废的一笔只打点。
        if (msg.what == 1002 || msg.what == 1003 || msg.what == 1001) {
            // The stamp is only logged, shown in whole seconds or "?" when settle returns null.
            val stamp = RoutePlanInFlight.shared.settle(ticket.element)
            val dead = activity.dead || activity.isFinishing || activity.isDestroyed
            if (dead || settled.element) {
                NaviDebug.note("接力算路终态迟到(msg.what=${msg.what}):这一笔已作废,在飞标记已清(在飞 ${stamp?.let { it/1000 } ?: "?"} 秒)")
            }
        }
        // Message codes other than the three terminal ones also stop here or fall through the when
        // without effect.
        if (activity.dead || activity.isFinishing || activity.isDestroyed || settled.element) return
        when (msg.what) {
            1002 -> {
                settled.element = true
                activity.relayTimeout?.let { activity.main.removeCallbacks(it) }
                activity.relayTimeout = null
                // mount runs before relaying is cleared; a false result hands off to remountFailed
                // and skips onReCalcFinished.
                val ok = activity.mount()
                activity.relaying = false
                if (!ok) { activity.remountFailed("接力换成之后"); return }
                NaviRoadSwitcher.onReCalcFinished()
            }
            1003 -> fail(false, "算路失败", false)
            1001 -> fail(true, "算路被中断", false)
        }
    }
}
