/*
 * Toggles a route's favorite on the server and copies the returned flag and count into the shared
 * states. A 401 opens the login guide, and other errors show a toast. favBusy is reset in finally,
 * so it ends false after success, failure or cancellation.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.ui.common.apiErrMsg

import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * 路线收藏切换。401 时引导登录，其余错误用 Toast 提示。
 */
suspend fun toggleRouteFavorite(
    okDetail: RouteDetail,
    ctx: Context,
    loginGuideState: MutableState<String?>,
    faved: MutableState<Boolean>,
    favCount: MutableIntState,
    favBusy: MutableState<Boolean>,
) {
    try {
        // The reply holds both the new flag and the count. The server decides the direction, not
        // the current faved value.
        val r = Api.service.toggleFavorite(okDetail.id)
        // 以服务端状态和计数为准,不本地 +1/-1。
        faved.value = r.favorited
        favCount.intValue = r.favoriteCount
        Toast.makeText(
            ctx,
            if (r.favorited) "已收藏,去「我的 → 我的收藏」里找" else "已取消收藏",
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as a favorite error; finally still clears
        // favBusy.
        throw e
    } catch (e: Exception) {
        // A non-HTTP failure gives a null code, so it falls to the toast branch.
        val http = e as? HttpException
        if (http?.code() == 401) {
            // 未登录时弹登录引导;SessionExpiry 已在要求登录时不重复弹出。
            if (!SessionExpiry.needsLogin) loginGuideState.value =
                "赞、踩和收藏都记在你的账号下 —— 口碑一人一票,收藏夹可跨设备同步。登录后即可表态。"
        } else {
            // apiErrMsg builds the toast text from the exception, with the fallback text.
            Toast.makeText(ctx, apiErrMsg(e, "收藏失败"), Toast.LENGTH_SHORT).show()
        }
    } finally { favBusy.value = false }
}
