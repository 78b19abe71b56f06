/*
 * Cancels the check-in for one route through the API service, shows a short toast if that call
 * throws, and then passes the same state holders to loadFootprint.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.FootprintRoute
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.apiErrMsg

// 取消打卡,失败时提示;之后重新拉取足迹。
internal suspend fun cancelCheckinAndReload(
    route: FootprintRoute,
    ctx: Context,
    fp: MutableState<Footprint?>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
) {
    runCatching { Api.service.cancelCheckin(route.routeId) }
        .onFailure { Toast.makeText(ctx, apiErrMsg(it, "取消打卡失败,请稍后再试"), Toast.LENGTH_SHORT).show() }
    // This runs after both success and failure, because runCatching absorbs the exception and a
    // failed cancel only produces the toast.
    loadFootprint(fp, loading, error, ctx)
}
