/*
 * Submits a like or dislike for a route under the stored nickname and writes the server's returned
 * counts and the user's own rating into the given Compose states. Failures are shown to the user,
 * and the finally block clears the rating flag.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RateBody
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.ui.common.apiErrMsg

import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * 提交赞/踩,成功后回填计数与本人评价;结束时清除评价中状态。
 */
suspend fun rate(detail: RouteDetail, value: Int, context: Context, likeCount: MutableIntState, dislikeCount: MutableIntState, myRating: MutableIntState, loginGuide: MutableState<String?>, rating: MutableState<Boolean>) {
        try {
            // The states change only after the request succeeds and take the response values
            // rather than local arithmetic.
            Api.service.rateRoute(detail.id, RateBody(ProfileStore.nickname, value)).let { r ->
                likeCount.intValue = r.likeCount
                dislikeCount.intValue = r.dislikeCount
                myRating.intValue = r.myRating
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as a rating failure, and finally still
            // clears the flag.
            throw e
        } catch (e: Exception) {
            // A 401 shows the login guide unless the session is already flagged as needing login,
            // and any other error shows a short toast.
            if (e is HttpException && e.code() == 401) {
                // 未登录:会话未被标记过期时才提示去登录
                if (!SessionExpiry.needsLogin) loginGuide.value = "赞、踩和收藏都记在你的账号下 —— 口碑一人一票,收藏夹可跨设备同步。登录后即可表态。"
            } else {
                Toast.makeText(context, apiErrMsg(e, "评价失败"), Toast.LENGTH_SHORT).show()
            }
        } finally { rating.value = false }
}
