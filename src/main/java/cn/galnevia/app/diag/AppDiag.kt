package cn.galnevia.app.diag

import android.content.Context
import android.os.Build
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.FeedbackBody
import cn.galnevia.app.data.ProfileStore
import kotlinx.coroutines.CancellationException

/**
 * 「意见反馈」的提交:[saveFeedback] 交反馈正文,[persistFeedbackBundle] 再把本机的
 * 失败诊断记录(经 [DiagFeedback] 门控)附在同一条反馈上交一次,并催一次功能事件上传。
 */
object AppDiag {

    /** 提交反馈;成功返回交出去的内容,失败返回 null(界面让用户重试)。 */
    suspend fun saveFeedback(ctx: Context, text: String, kind: String, contact: String): FeedbackBody? {
        val body = FeedbackBody(
            ProfileStore.nickname, kind, text, contact.trim(),
            BuildConfig.VERSION_NAME,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            "Android ${Build.VERSION.RELEASE}",
        )
        return try {
            Api.service.submitFeedback(body)
            body
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** 把诊断记录附到已交的反馈上;没有可附的(未同意、无失败)就不发。返回是否发出。 */
    suspend fun persistFeedbackBundle(ctx: Context, saved: FeedbackBody, attach: Boolean): Boolean {
        val (events, recent) = DiagOutbox.feedbackSnapshot()
        val rev = MainActivity.agreedPolicyRev(ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE))
        val payload = DiagFeedback.payload(attach, events, recent, ProfileStore.accountId, rev, System.currentTimeMillis())
            ?: return false
        Api.service.submitFeedback(saved.copy(diag = payload))
        DiagUploader.onFeedbackSubmitted()
        return true
    }
}
