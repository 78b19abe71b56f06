/*
 * Holds the state behind the account status and sessions screen, and runs its actions: reading the
 * ban status, loading sessions, submitting an appeal and logging out other devices. When canned
 * data is given, reload and reloadSessions return at once and never call io, so the screen shows
 * only the canned state. Each network action records io.token when it starts, and drops its result
 * if the token has changed by the time the call ends. The appeal and log-out actions each count
 * their requests, so only the newest one clears its in-progress flag.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.data.SessionsResult
import cn.galnevia.app.ui.common.readFailureReason
import cn.galnevia.app.ui.common.serverErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 「账号状态与会话」界面的全部状态 + 动作。
 *
 * 有预置数据([canned])时不访问网络。
 *
 * 跨异步次序守护:
 *  - 异步结果按发起那刻的 token 判断是否仍属同一账号,不属则丢弃。
 *  - 申诉提交与「在其他设备登出」各用单飞 gen,旧请求结束时不清掉新请求的进行态。
 */
class AccountStatusState(
    internal val canned: SessionsResult?,
    cannedAppealed: Boolean,
    private val scope: CoroutineScope,
    initialAppeal: String = "",
    private val io: AccountStatusIo = LiveAccountStatusIo,
) {
    /** 会话设备列表段。 */
    val sessions = SessionsState(io)

    /**
     * Starts as Answered with canned data and as Checking otherwise, so a live screen shows
     * loading until reload finishes.
     */
    internal var read by mutableStateOf<StatusRead>(if (canned != null) StatusRead.Answered else StatusRead.Checking)
        private set

    val banned: Boolean get() = SessionGate.banned

    var appealText by mutableStateOf(initialAppeal)
    var submitting by mutableStateOf(false)
        private set
    var submitted by mutableStateOf(cannedAppealed)
        private set
    var appealError by mutableStateOf<String?>(null)
        internal set
    var submitNote by mutableStateOf<String?>(null)
        private set
    private var appealGen = 0

    var showLogoutOthersConfirm by mutableStateOf(false)
    var loggingOutOthers by mutableStateOf(false)
        private set
    var othersNotice by mutableStateOf<String?>(null)
        private set
    var othersError by mutableStateOf<String?>(null)
        private set
    private var othersGen = 0
    /**
     * Taken from SessionGate when the state is built, and set again right after this screen bumps
     * the epoch itself.
     */
    internal var seenEpoch = SessionGate.sessionsEpoch

    /** 结果是否已不属于发起时的账号。 */
    private fun stale(tok: String?): Boolean = io.token != tok

    /**
     * The session list loads in parallel through async while io.me() runs. The status is written
     * first, and the call returns only after both finish. A null token resets account fields
     * instead of loading anything.
     */
    suspend fun reload() {
        if (canned != null) return
        val tok = io.token
        if (tok == null) { resetForLoggedOut(); return }
        read = StatusRead.Checking
        coroutineScope {
            val sessionsJob = async { sessions.load() }
            val nextRead = try {
                val me = io.me()
                // The ban status is applied only when the token is unchanged, so a reply for an
                // old account cannot mark the current one banned.
                if (stale(tok)) null else { SessionGate.applyBanned(me); StatusRead.Answered }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled reload does not show up as a read
                // failure.
                throw e
            } catch (e: Exception) {
                if (stale(tok)) null else StatusRead.Failed(readFailureReason(e))
            }
            nextRead?.let { read = it }
            sessionsJob.await()
        }
    }

    suspend fun reloadSessions() {
        if (canned != null) return
        if (io.token == null) { resetForLoggedOut(); return }
        sessions.load()
    }

    /** 登出后清掉与账号相关的状态,免得残留上一号的申诉正文。 */
    private fun resetForLoggedOut() {
        read = StatusRead.Checking
        sessions.reset()
        appealText = ""
        submitting = false
        submitted = false
        appealError = null
        submitNote = null
        showLogoutOthersConfirm = false
        loggingOutOthers = false
        othersNotice = null
        othersError = null
    }

    fun retry() { scope.launch { reload() } }

    fun retrySessions() { scope.launch { reloadSessions() } }

    fun submitAppeal() {
        val text = appealText.trim()
        // Blank text after trim, or a submission already in flight, returns without any state
        // change.
        if (text.isEmpty() || submitting) return  // 正在提交时不允许新申诉顶掉旧的
        val tok = io.token
        // Each submission gets a new number, and the finally block compares against it.
        val my = ++appealGen
        submitting = true
        appealError = null
        scope.launch {
            try {
                io.appeal(text)
                if (!stale(tok)) {
                    submitNote = null
                    submitted = true   // 锁定,免重复提交
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!stale(tok)) {
                    val msg = serverErrorText(e)
                    // HTTP 429 counts as an appeal already pending: the message goes to
                    // submitNote, which may be null, and the form locks with no error shown.
                    if (e is HttpException && e.code() == 429) {
                        // 已有在途申诉:不显错,锁定并提示。
                        submitNote = msg
                        submitted = true
                    } else {
                        appealError = msg ?: "没能提交,请稍后重试"
                    }
                }
            } finally {
                // Only the newest submission clears submitting, so an older request that ends late
                // cannot reset the flag.
                if (my == appealGen) submitting = false
            }
        }
    }

    /**
     * 「在其他设备登出」:只登出其他设备,本机保持登录。
     * 成功后刷新会话列表段。
     */
    fun logoutOthers() {
        val tok = io.token
        // A null or empty token logs out locally through ProfileStore and sets the error, with no
        // network call.
        if (tok.isNullOrEmpty()) {
            // token 缺失:清登录状态并回登录,不假装成功。
            othersError = "登录状态已失效,请重新登录"
            ProfileStore.logout(true)
            return
        }
        val my = ++othersGen
        loggingOutOthers = true
        othersError = null
        othersNotice = null
        scope.launch {
            try {
                io.logoutAll()
                if (!stale(tok)) {
                    // 提示与 epoch 在同一非挂起段内更新。
                    othersNotice = "其他设备已退出登录,本机不受影响"
                    // The epoch is bumped and seenEpoch recorded with no suspension point between
                    // them and the notice, all before reloadSessions suspends.
                    SessionGate.bumpSessionsEpoch()
                    seenEpoch = SessionGate.sessionsEpoch
                    reloadSessions()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!stale(tok)) othersError = serverErrorText(e) ?: "操作失败,请稍后再试"
            } finally {
                if (my == othersGen) loggingOutOthers = false
            }
        }
    }

    /**
     * Example: when the session list loaded with others = 2, this returns "还有 2 台". A null result
     * after loading returns the unreadable text.
     */
    val logoutOthersDetail: String get() {
        if (sessions.loading) return "读取中…"
        val result = sessions.result ?: return "暂时读不到"
        return when {
            result.others == 0 -> "没有其他设备"
            else -> "还有 ${result.others} 台"
        }
    }
    // 列表读取失败时 others 为 null,按钮不禁用。
    val logoutOthersDisabled get() = sessions.others == 0
}
