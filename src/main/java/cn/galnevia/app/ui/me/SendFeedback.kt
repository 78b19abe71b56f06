/*
 * Submits the feedback form, optionally with a diagnostics snapshot. The outcome goes back through
 * the passed-in Compose states: done on success, and error set to a message on any exception.
 * Submitting is cleared in every case.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.FeedbackBody
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.diag.DiagFeedback
import cn.galnevia.app.diag.DiagOutbox
import cn.galnevia.app.diag.DiagUploader
import cn.galnevia.app.ui.common.apiErrMsg

internal suspend fun sendFeedback(
    context: Context,
    t: String,
    hasDiag: MutableState<Boolean>,
    attachDiag: MutableState<Boolean>,
    type: MutableState<String>,
    contact: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        // 有诊断数据且勾选附带时才采集快照
        val payload = if (hasDiag.value && attachDiag.value) {
            val (first, second) = DiagOutbox.feedbackSnapshot()
            DiagFeedback.payload(true, first, second, ProfileStore.accountId,
                agreedPolicyRev(context), System.currentTimeMillis())
        } else null
        Api.service.submitFeedback(FeedbackBody(
            ProfileStore.nickname, type.value, t,
            contact.value.trim(),
            appVersion(context),
            "${Build.MANUFACTURER} ${Build.MODEL}",
            "Android ${Build.VERSION.RELEASE}",
            payload))
        // This runs only after submitFeedback returned without throwing and a payload was built,
        // so a failed request or an unticked attach box never notifies the uploader.
        payload?.let { DiagUploader.onFeedbackSubmitted() }   // 提交成功后才通知
        done.value = true
    } catch (e: Exception) {
        error.value = apiErrMsg(e, "提交失败,请稍后再试")
    } finally {
        // Clearing submitting in finally means the flag never stays true after this call ends,
        // whether it succeeded or failed.
        submitting.value = false
    }
}
