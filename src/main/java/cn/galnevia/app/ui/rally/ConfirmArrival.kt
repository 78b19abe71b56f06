/*
 * Records arrival locally, then confirms with the server and polls; a 409 returns early, showing a
 * hint only for manual calls.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.serverErrorText
import retrofit2.HttpException

/** 确认已到集合点;服务端回 409 时提示靠近再试。
 *  [automatic]=true 时仅在设备可见时确认,不震动、不出吐司。 */
internal suspend fun RallyViewModel.confirmArrival(automatic: Boolean = false) {
    if (automatic && !isVisible) return
    // Set and synced before the request, so the dismissal stands even if confirming throws.
    arrivalDismissed = true
    syncArrival()

    // 有预置数据时不打真实确认接口
    if (canned != null) return
    try {
        val result = Api.service.rallyArrive(rideId)
        if (ack(result) == null) return
        if (!automatic) Haptics.success()
    } catch (e: HttpException) {
        // Any non-409 HTTP error propagates.
        if (e.code() != 409) throw e
        if (!automatic) showToast(
            serverErrorText(e) ?: "这一刻的位置不在集合点范围内,靠近一点再试。",
            ToastKind.INFO,
        )
        return
    }
    poll(first = true)
}
