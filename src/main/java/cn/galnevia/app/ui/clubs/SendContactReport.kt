/*
 * Sends a contact report for a club, then records it locally through markContactReported so
 * contactReportedAt shows it as done. Failures are parsed by apiFailure: 401 asks for login, 429
 * shows a toast and still records the report, and anything else goes to the alert state.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.ui.common.apiFailure
import java.time.Instant
import java.util.concurrent.CancellationException

internal suspend fun sendContactReport(
    clubId: String,
    onNeedLogin: () -> Unit,
    ctx: Context,
    contactReportedAt: MutableState<Instant?>,
    notice: ClubNoticeState,
    alert: MutableState<String?>,
) {
    try {
        ClubBackend.api.contactReport(clubId)
        markContactReported(ctx, clubId, contactReportedAt)
        notice.toast("已告诉会长")
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine actually stops instead of showing a failure
        // message.
        if (e is CancellationException) throw e
        val failure = apiFailure(e, "操作失败,请稍后再试")
        when (failure.status) {
            401 -> onNeedLogin()
            // Rate-limited: the report was already sent recently, so treat it as reported
            429 -> {
                notice.toast(failure.message)
                markContactReported(ctx, clubId, contactReportedAt)
            }
            else -> alert.value = failure.message
        }
    }
}
