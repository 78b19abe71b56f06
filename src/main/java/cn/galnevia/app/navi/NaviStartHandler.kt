/*
 * Receives route-planning outcome messages on the given looper and passes them to the controller.
 * Each terminal code first settles the shared in-flight marker for this ticket, even when the
 * controller was cancelled, so a late result still clears it. After that, a cancelled controller
 * stops all further handling.
 */
package cn.galnevia.app.navi

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message

import cn.galnevia.app.diag.DiagNaviEntry

import kotlin.jvm.internal.Ref

/**
 * 算路结果派发的 Handler:1002 成功进入导航,1003 算路失败,1001 算路被中断。
 */
class NaviStartHandler(
    private val ticket: Ref.LongRef,
    private val controller: NaviController,
    private val activity: Activity,
    private val vehicle: NaviVehicle,
    looper: Looper,
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        // 三种终态都先结清在飞标记;已取消的这一笔只记一条日志
        if (msg.what == 1002
            || msg.what == 1003
            || msg.what == 1001) {
            // The returned value is divided by 1000 for the log, e.g. 12500 shows as 12 seconds;
            // null shows as "?".
            val heldS = RoutePlanInFlight.shared.settle(ticket.element)
            if (controller.cancelled) {
                NaviDebug.note("算路终态迟到(msg.what=${msg.what}):这一笔已作废,在飞标记已清" +
                    "(在飞 ${heldS?.let { "${it / 1000}" } ?: "?"} 秒)")
            }
        }
        // Messages with any other code fall through the when and are ignored.
        if (controller.cancelled) return
        when (msg.what) {
            1002 -> {
                controller.clearTimeout()
                controller.diagFeed(DiagNaviEntry.Event.PLAN_FINISHED)
                controller.enterNavi(activity, vehicle)
            }
            1003 -> {
                controller.clearTimeout()
                // arg1 and arg2 pass through unchanged; obj is passed only if it is a String,
                // otherwise null.
                controller.onPlanFailed(activity, msg.arg1, msg.arg2, msg.obj as? String)
            }
            1001 -> {
                controller.clearTimeout()
                controller.diagFeed(DiagNaviEntry.Event.SDK_CANCELED)
                // 优先给出环境说明,没有时用通用提示
                controller.onFailed?.invoke(controller.explainEnvironment()
                    ?: "算路被中断。请重试;若你当前在境外,地图服务可能不可用,需回国内网络环境")
            }
        }
    }
}
