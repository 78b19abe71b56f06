package cn.galnevia.app.ui.rally

import androidx.compose.runtime.mutableStateOf
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyFinalEndBody
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.RallyTransferBody
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.apiErrMsg
import kotlinx.coroutines.Job
import retrofit2.HttpException

class RallyViewModel(
    val rideId: String,
    private val canned: RallySnapshot?,
) {
    private val navPlanState = mutableStateOf<SegmentPlan?>(null)

    private val navIntentState = mutableStateOf(RallyNavIntent.MEET)

    /** 导航意图，只存内存。 */
    var navIntent: RallyNavIntent
        get() = navIntentState.value
        private set(value) {
            navIntentState.value = value
        }

    var navPlan: SegmentPlan?
        get() = navPlanState.value
        private set(value) {
            navPlanState.value = value
        }

    fun setFinalEnd(): Job = action("没能确认终点,请稍后重试") {
        val point = getMyPoint()
        if (point == null) {
            showToast(
                "还没拿到你的位置,定不了终点 —— 到开阔处等一会儿,或检查定位开关。",
                ToastKind.FAILURE,
            )
            return@action
        }
        // With a canned snapshot nothing is sent and no poll follows. The location check above
        // still runs first, so a missing fix is reported either way.
        canned ?: run {
            // Only one final-end submit may run at a time. A refused claim returns before the try,
            // so it never releases a claim held by another call.
            if (!RallyFinalEnd.claim()) {
                showToast("正在提交,别急。", ToastKind.INFO)
                return@action
            }
            try {
                val result = try {
                    rallyResult(
                        Api.service.rallyFinalEnd(
                            rideId,
                            RallyFinalEndBody(lat = point.first, lng = point.second),
                        ),
                        { it.disabled },
                        { it.notice },
                    ) ?: return@action
                } catch (error: Exception) {
                    // Request failures are handled here, so they never reach the action's generic
                    // message.
                    showToast(apiErrMsg(error, RallyFinalEnd.failureText(error)), ToastKind.FAILURE)
                    return@action
                }
                // Only an explicit true counts as unchanged. A null result is treated as a real
                // change.
                if (result.unchanged == true) {
                    // 终点没变，没占用改动次数。
                    showToast(
                        "终点还是这里 —— 这次没有再改一遍,也没占用次数。",
                        ToastKind.INFO,
                    )
                } else {
                    Haptics.success()
                    val remaining = result.finalEndChangesLeft
                    // A null count adds no note, and zero or less reads as used up. For example, 2
                    // gives "还能改 2 次。"
                    val leftNote = when {
                        remaining == null -> ""
                        remaining <= 0 -> "这次集结的终点改动次数已经用完。"
                        else -> "还能改 $remaining 次。"
                    }
                    showToast(
                        "终点已定在这里,队友都收到了。$leftNote",
                        ToastKind.SUCCESS,
                    )
                }
                // 定了终点马上重拉一次快照。
                poll(first = true)
            } finally {
                // Runs on every path after a successful claim, including the early returns, so the
                // claim cannot stay held.
                RallyFinalEnd.release()
            }
        }
    }

    /** 把发起人身份转让给 [userId]。 */
    fun transfer(userId: String): Job = action("没能发出邀请,请稍后重试") {
        canned ?: run {
            val result = rallyResult(
                Api.service.rallyTransfer(rideId, RallyTransferBody(toUserId = userId)),
                { it.disabled },
                { it.notice },
            ) ?: return@action
            // A blank name counts as missing. The server's name is tried first, then the snapshot
            // member's, then "他".
            val nickname = result.toNickname?.takeIf { it.isNotBlank() }
                ?: getSnapshot()?.members
                    ?.firstOrNull { it.userId == userId }?.nickname?.takeIf { it.isNotBlank() }
                ?: "他"
            if (result.alreadyPending == true) {
                showToast("已经邀请过$nickname 了,还在等他回应。", ToastKind.INFO)
            } else {
                Haptics.success()
                showToast(
                    "已邀请$nickname 接受发起人 —— 他同意之后你就变成普通成员,那时可以退出这支队。",
                    ToastKind.SUCCESS,
                )
            }
            poll(first = true)
        }
    }

    /** 被邀请人接受发起人转让。 */
    fun acceptTransfer(): Job = action("没能接受,请稍后重试") {
        // Only HTTP 403 and 409 are softened to an info toast. Other HTTP codes and non-HTTP
        // errors fall through to the action's failure message without polling.
        if (canned != null) return@action
        try {
            rallyResult(
                Api.service.rallyTransferAccept(rideId),
                { it.disabled },
                { it.notice },
            ) ?: return@action
            Haptics.success()
            showToast("你现在是这支队的发起人。", ToastKind.SUCCESS)
        } catch (http: HttpException) {
            // 403/409：这份邀请已经不在了，按提示处理，不当成出错。
            if (http.code() == 403 || http.code() == 409) {
                showToast(
                    apiErrMsg(http, "这份转让邀请已经不在了 —— 刷新一下再看。"),
                    ToastKind.INFO,
                )
            } else throw http
        }
        // 两种结果都重拉：成功了要看到自己的新身份，失效了要看最新状态。
        poll(first = true)
    }

    /** 拒绝发起人转让。 */
    fun declineTransfer(): Job = action("没能拒绝,请稍后重试") {
        canned ?: run {
            // A null ack skips both the toast and the poll.
            ack(Api.service.rallyTransferDecline(rideId)) ?: return@action
            showToast("已拒绝 —— 这支队还在原发起人手里。", ToastKind.INFO)
            poll(first = true)
        }
    }

    /** 导航意图 */
    enum class RallyNavIntent {
        MEET,
        ROUTE,
        END,
    }
}
