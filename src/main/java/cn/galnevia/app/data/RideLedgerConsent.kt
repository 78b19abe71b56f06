/*
 * Offers cloud saving once after login and turns sync on in the background when the user accepts;
 * shouldAskNow feeds live login and sync state into shouldAsk.
 */
package cn.galnevia.app.data

import kotlinx.coroutines.launch

// ── 首次登录后的「上云确认」(一次性询问) ──
//
// 用户点「开启」才调 CloudSync.enable。云端不可用 / 需更新 / 已开通 / 已问过的,都不弹。
// 纯函数 shouldAsk 是决策逻辑。
object RideLedgerConsent {
    const val TITLE = "开启云端保存"

    // 整句拆三段,便于单独呈现「隐私政策」;MESSAGE 为拼好的整句。
    const val MESSAGE_HEAD = "骑行记录和报告保存到野径云端,换手机也不丢。行踪轨迹属于敏感个人信息,开启即表示你同意按"
    const val MESSAGE_LINK = "《隐私政策》"
    const val MESSAGE_TAIL = "加密上传;可随时关闭并删除。"
    const val MESSAGE = "$MESSAGE_HEAD$MESSAGE_LINK$MESSAGE_TAIL"
    const val AGREE = "开启"
    const val DECLINE = "暂不"
    /**
     * The answer is stored as a boolean under this key, so renaming the key leaves earlier answers
     * unread and every user would be asked again.
     */
    const val ASKED_KEY = "wt_ride_cloud_asked_v1"

    // 询问弹窗的延迟,毫秒。
    const val ASK_DELAY_MS = 450L
    const val ENABLE_FAILED = "云端同步开启失败,请稍后在「我的 › 云端同步」中重试。"

    // 由外部注入;未注入时 asked() 视为已问。
    @Volatile internal var prefs: android.content.SharedPreferences? = null

    // 进程级 scope(SupervisorJob + IO),不随 Activity 重建取消。
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    fun asked(): Boolean = prefs?.getBoolean(ASKED_KEY, false) ?: true   // 未 init 当作已问,绝不弹(fail-closed)

    // 纯决策函数:未登录/已开通/已问/被阻止(云不可用或需更新)时一律不弹。
    fun shouldAsk(loggedIn: Boolean, syncEnabled: Boolean, asked: Boolean, blocked: Boolean): Boolean =
        loggedIn && !syncEnabled && !asked && !blocked

    fun shouldAskNow(): Boolean = shouldAsk(ProfileStore.isLoggedIn(), CloudSync.enabled, asked(), CloudSync.available == false || CloudSync.needsUpdate)

    fun markAsked() {
        prefs?.edit()?.putBoolean(ASKED_KEY, true)?.apply()
        // RideCloudAsk is notified even when prefs is unset and nothing was stored.
        RideCloudAsk.askedElsewhere()
    }
    fun clearAsked() { prefs?.edit()?.remove(ASKED_KEY)?.apply() }

    // 用户点「开启」。enable 失败则清除 asked 并发出提示。
    fun agree() {
        // launch returns at once, so the caller gets no result, and a failure shows up only
        // through the notice.
        scope.launch {
            // Any result other than Ok counts as failure, and clearing the flag lets shouldAskNow
            // offer the prompt again.
            if (CloudSync.enable() != CloudSync.EnableResult.Ok) {
                clearAsked()
                CloudSync.postNotice(ENABLE_FAILED)
            }
        }
    }
}
