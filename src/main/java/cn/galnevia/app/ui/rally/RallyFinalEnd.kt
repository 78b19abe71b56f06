/*
 * Lets a ride's organizer set the rally's final end point at their own current position, and
 * blocks overlapping submissions. confirm takes coordinates from the user's own entry in the live
 * snapshot, falling back to a fresh last fix. It then claims the shared sending flag and launches
 * the request on a process-wide main-thread scope. The reply or error becomes a message passed to
 * onResult. The flag is released in finally, so a later call can submit again.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyFinalEndBody
import cn.galnevia.app.ui.common.apiErrMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

// ============================================================
// 发起人「改终点」的发件器。
// ============================================================
//
// 同一时刻只允许一次提交:sending 占住后,其余点按直接回「正在提交」,等回话才放开。
// 请求跑在进程级 scope 里并包进 NonCancellable,页面离开也会把这次提交跑完。
object RallyFinalEnd {

  // 全进程只有一个提交标志。
  @Volatile var sending: Boolean = false
    private set

  /**
   * SupervisorJob keeps one failed launch from cancelling the scope for later submissions, and
   * Dispatchers.Main makes onResult run on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  // 占住提交标志;已经在提交时返回 false。
  fun claim(): Boolean {
    if (sending) return false
    sending = true
    return true
  }

  fun release() {
    sending = false
  }

  // 按 HTTP 状态码给出失败提示。
  fun failureText(e: Exception): String {
    // Non-HTTP exceptions give a null code and fall through to the generic text; for example, a
    // 409 reply yields the "no changes left" message.
    val code = (e as? HttpException)?.code()
    return when (code) {
      403 -> "你已经不是这支队的发起人"
      409 -> "改终点的次数用完了"
      410 -> "这次集结已经结束了"
      else -> "没能定下终点,稍后再试"
    }
  }

  // 用自己当前的位置把终点定下来,结果通过 onResult 回报。
  fun confirm(rideId: String, onResult: (ok: Boolean, message: String) -> Unit) {
    val me = RallyLive.snapshot?.members?.firstOrNull { it.userId == ProfileStore.accountId }
    // 先用快照里自己的坐标,没有再退回到最近的新鲜定位。
    val here = me?.let { m -> m.lat?.let { la -> m.lon?.let { lo -> la to lo } } }
      ?: LastFix.fresh()?.let { it.lat to it.lon }
    // A missing position is reported before claim, so the flag is never taken in that case.
    if (here == null) {
      onResult(false, "还没拿到你的位置,定不了终点")
      return
    }
    val (lat, lon) = here
    if (!claim()) {
      onResult(false, "正在提交,别急")
      return
    }
    scope.launch {
      try {
        // 请求套进 NonCancellable:scope 就算取消了,已发出的请求也会跑完。
        val r = withContext(NonCancellable) {
          Api.service.rallyFinalEnd(rideId, RallyFinalEndBody(lat = lat, lon = lon))
        }
        when {
          r.disabled == true -> onResult(false, r.notice ?: "位置共享已暂停")
          r.unchanged == true -> onResult(true, "终点还是这里,没有再改一遍")
          else -> {
            val left = r.finalEndChangesLeft
            // For example, left = 2 reports two more changes allowed, while null or 0 reports that
            // no further changes are possible.
            val hint = if (left != null && left > 0) "已把终点定在这里,还能改 $left 次" else "已把终点定在这里,不能再改了"
            onResult(true, hint)
          }
        }
      } catch (e: Exception) {
        // 后端给出的错误信息优先,没有时用按状态码给的提示。
        onResult(false, apiErrMsg(e, failureText(e)))
      } finally {
        // Running in finally frees the flag on both success and failure; without it, every later
        // confirm would answer "submitting".
        release()
      }
    }
  }
}
