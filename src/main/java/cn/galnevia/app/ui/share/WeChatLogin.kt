/*
 * Drives WeChat sign-in as a process-wide state machine whose Compose-observable flags the login
 * UI reads. begin marks waiting and returns a state token for the auth request, and onAuthResp
 * checks the returned state and routes the decided outcome. On success, exchange posts the code to
 * the backend, stores the session and raises a close signal. Notices are hidden while waiting or
 * exchanging and expire after one minute. onForeground arms a grace timer that drops waiting if no
 * reply arrives in time.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.DeviceId
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReferralStore
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.WechatLoginBody
import cn.galnevia.app.diag.DiagLogin
import cn.galnevia.app.ui.common.apiErrMsg

import com.tencent.mm.opensdk.modelmsg.SendAuth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 微信登录状态机:process 级单例,记录等待授权、交换登录与提示文案。
 */
object WeChatLogin {
    /** 回到前台后等多久授权。*/
    const val RESUME_GRACE_MS = 8_000L

    /** 提示文案的有效期。*/
    private const val NOTICE_TTL_MS = 60_000L

    /** 登录成功后收起登录页的有效期。*/
    private const val CLOSE_TTL_MS = 60_000L

    /**
     * SupervisorJob keeps one failed exchange from cancelling the scope; Main.immediate runs the
     * launched bodies on the main thread, where the Compose state is written.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var auth: WeChatAuthState? = null
    private var inviteCode: String? = null
    /**
     * Holds at most one pending grace timer; paths that end or restart waiting cancel it first, so
     * a stale timer cannot post a notice later.
     */
    private var graceJob: Job? = null
    private var noticeAt = 0L
    // 登录成功的时间。
    private var successAt = 0L

    // 拉起微信之后一直到授权回执回来。
    var waiting by mutableStateOf(false)
        private set

    // 已拿到 code、正在交换登录。
    var exchanging by mutableStateOf(false)
        private set

    private var noticeText by mutableStateOf<String?>(null)

    /** 等待授权或交换登录期间不显示;超过 [NOTICE_TTL_MS] 的文案不再显示。 */
    val notice: String?
        get() = noticeText?.takeIf { !waiting && !exchanging &&
            System.currentTimeMillis() - noticeAt <= NOTICE_TTL_MS }

    // 登录成功后请求打开中的登录页退场。
    private var closeRequested by mutableStateOf(false)

    /** [closeRequested] 且登录态确实生效、且未过 [CLOSE_TTL_MS] 才真收页。 */
    val shouldCloseLoginPage: Boolean
        get() = closeRequested && ProfileStore.isLoggedIn() &&
            System.currentTimeMillis() - successAt <= CLOSE_TTL_MS

    /**
     * Called by the UI once the page has closed, so the close signal does not fire again.
     */
    fun ackClose() { closeRequested = false }

    /** 初始化授权状态。 */
    fun init(ctx: Context) {
        authState(ctx)
    }

    /**
     * Synchronized so concurrent first callers share one WeChatAuthState backed by the "galnevia"
     * preferences.
     */
    @Synchronized
    private fun authState(ctx: Context): WeChatAuthState = auth ?: WeChatAuthState(
        WeChatAuthState.PrefsStore(
            ctx.applicationContext.getSharedPreferences("galnevia", Context.MODE_PRIVATE),
        ),
    ).also { auth = it }

    /** 是否有等待回执的授权 state。 */
    fun hasPendingState(ctx: Context): Boolean = authState(ctx).hasPending

    /** 登录页调起微信授权前记下邀请码 + 进入等待授权。返回要送进 SendAuth.Req 的 state。 */
    fun begin(ctx: Context, invite: String?): String {
        // Cancelled first, otherwise an old timer could clear the new wait.
        graceJob?.cancel()
        noticeText = null
        inviteCode = invite
        waiting = true
        return authState(ctx).issue()
    }

    /** 拉起微信失败时退出等待态并清掉授权 state。 */
    fun abort() {
        graceJob?.cancel()
        waiting = false
        auth?.clear()
    }

    /** 用户离开登录页:收回等待态,进行中的交换不受影响。 */
    fun leave() {
        graceJob?.cancel()
        // Only an unanswered wait discards the issued state; a running exchange already holds its
        // code and is left alone.
        if (waiting) { waiting = false; auth?.clear() }
        noticeText = null
    }

    /** App 回到前台:若仍在等授权,过 [RESUME_GRACE_MS] 后仍无结果就退出等待并提示。 */
    fun onForeground() {
        if (!waiting) return
        graceJob?.cancel()
        graceJob = scope.launch {
            delay(RESUME_GRACE_MS)
            // Re-checked after the delay: if a reply started an exchange or ended waiting
            // meanwhile, no notice is shown.
            if (waiting && !exchanging) {
                waiting = false
                say("微信授权没有回来,再试一次")
            }
        }
    }

    /** 设置提示文案并记下时间,供 [NOTICE_TTL_MS] 计时。 */
    private fun say(text: String) {
        noticeText = text
        noticeAt = System.currentTimeMillis()
    }

    /** 处理微信授权回执。 */
    fun onAuthResp(ctx: Context, resp: SendAuth.Resp) {
        // The verdict is logged with the raw error code and code before the outcome is decided.
        val verdict = authState(ctx).check(resp.state).also {
            DiagLogin.wechatAuthResp(it, resp.errCode, resp.code)
        }
        when (val outcome = WeChatAuthOutcome.decide(verdict, resp.errCode, resp.code)) {
            is WeChatAuthOutcome.Exchange -> exchange(ctx, outcome.code)
            WeChatAuthOutcome.Cancelled -> { graceJob?.cancel(); waiting = false }
            WeChatAuthOutcome.Ignore -> {}
            is WeChatAuthOutcome.Notice -> {
                // With keepWaiting the grace timer keeps running, so the wait can still time out.
                if (!outcome.keepWaiting) { graceJob?.cancel(); waiting = false }
                say(outcome.text)
            }
        }
    }

    private fun exchange(ctx: Context, code: String) {
        graceJob?.cancel()
        waiting = false
        exchanging = true
        noticeText = null
        // 手填优先,其次取待用的邀请码;只接受 6 位。
        val invite = (inviteCode ?: ReferralStore.pendingInviteCode)?.takeIf { it.length == 6 }
        val app = ctx.applicationContext
        scope.launch {
            try {
                val r = DiagLogin.track(DiagLogin.Method.WECHAT) {
                    Api.service.wechatLogin(
                    WechatLoginBody(
                        code, ProfileStore.nickname, invite, ReferralStore.installId.ifEmpty { null },
                        DeviceId.id, "android", DeviceId.model, DeviceId.appVersion,
                    ),
                    )
                }
                ProfileStore.setSession(
                    r.token, r.user.nickname, r.user.id, "wechat",
                    hasPhone = r.user.hasPhone, phoneMasked = r.user.phoneMasked,
                )
                // The toast shows only when an invite was actually sent and the server rejected
                // it.
                if (r.inviteCodeRejected && invite != null) {
                    Toast.makeText(app, "邀请码无效,已按无邀请码注册", Toast.LENGTH_LONG).show()
                }
                ReferralStore.consumePending()
                ProfileStore.noteWeChatAvatar(r.avatarUrl)
                inviteCode = null
                // successAt is set before closeRequested, so shouldCloseLoginPage sees a fresh
                // timestamp within its 60 s window.
                successAt = System.currentTimeMillis()
                closeRequested = true
                noticeText = null
            } catch (ex: Exception) {
                // On failure inviteCode and the pending referral are kept, so a retry sends the
                // same invite.
                say(apiErrMsg(ex, "登录失败,请重试"))
            } finally {
                // Clearing exchanging in finally lets a failure notice become visible.
                exchanging = false
            }
        }
    }

    /** 核心状态仓库就绪:已就绪时不做事。 */
    fun ensureCoreStores(ctx: Context) {
        // Skips setup when ProfileStore reports ready; otherwise each store is initialised with
        // the application context.
        if (ProfileStore.isReady()) return
        val app = ctx.applicationContext
        ProfileStore.init(app)
        DeviceId.init(app)
        SessionExpiry.init(app)
        ReferralStore.init(app)
    }
}
