/*
 * Sends a route report with the stored nickname and shows a short toast with the outcome.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody
import cn.galnevia.app.data.ReportResult

/** 路线举报，结果用 Toast 告知。 */
suspend fun reportRouteToast(ctx: Context, routeId: String, code: String, detail: String) {
    // runCatching turns any failure of the call into null, which selects the failure message.
    val r: ReportResult? = runCatching {
        Api.service.reportRoute(routeId, ReportBody(code, detail, ProfileStore.nickname))
    }.getOrNull()
    val msg = when {
        r == null -> "举报失败,请稍后再试"
        // autoLimited tells the reporter the route has gone to re-review.
        r.autoLimited -> "已举报,该路线已进入复审"
        else -> "已收到举报,感谢反馈"
    }
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
