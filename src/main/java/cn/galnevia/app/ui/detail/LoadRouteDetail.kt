/*
 * Puts one route's detail into the screen state, using the canned detail when given and fetching
 * it otherwise, so the state ends as Ok or Err.
 */
package cn.galnevia.app.ui.detail

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.apiFailure

import java.util.concurrent.CancellationException

internal suspend fun loadRouteDetail(
    cannedDetail: RouteDetail?,
    routeId: String,
    ctx: Context,
    state: MutableState<DetailUi>,
) {
    // 有预置详情时直接展示，跳过网络请求。
    if (cannedDetail != null) {
        state.value = DetailUi.Ok(cannedDetail)
        return
    }
    // Loading is set before the request, so the screen shows progress while it runs.
    state.value = DetailUi.Loading
    state.value = try {
        DetailUi.Ok(Api.service.routeDetail(routeId))
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation end the caller instead of turning into an Err
        // state.
        throw e
    } catch (e: Exception) {
        // Any other failure becomes Err, with apiFailure building the message from the exception
        // and the fallback text.
        DetailUi.Err(apiFailure(e, "加载失败"))
    }
}
