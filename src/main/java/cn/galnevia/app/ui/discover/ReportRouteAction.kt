/*
 * Reports a route with the stored nickname attached, then shows a short toast telling whether the
 * request succeeded.
 */
package cn.galnevia.app.ui.discover

import android.content.Context
import android.widget.Toast
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody
import cn.galnevia.app.data.RouteSummary

internal suspend fun reportRouteAction(
    ctx: Context,
    summary: RouteSummary,
    reason: String,
    detail: String,
) {
    // Any exception from the call counts as failure; the returned value itself is never inspected.
    val ok = runCatching {
        Api.service.reportRoute(
            summary.id,
            ReportBody(
                reason = reason,
                detail = detail,
                nickname = ProfileStore.nickname,
            ),
        )
    }.isSuccess
    Toast.makeText(ctx, if (ok) "已收到举报,感谢反馈" else "举报失败,请稍后再试", Toast.LENGTH_SHORT).show()
}
