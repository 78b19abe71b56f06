/*
 * Keeps referral state: an anonymous install ID and a pending invite code, both saved in
 * SharedPreferences, with the code also held in Compose state. init must run first. Until then
 * prefs is null, so the ID reads as empty and reporting and clearing do nothing.
 * reportInstallIfNeeded reports the install once and may store the code the server returns. That
 * code stays until consumePending clears it or init drops it once it is older than 30 days.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import retrofit2.HttpException
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * 邀请注册的本地状态:
 *   1. 首启静默上报 install_id,服务端回包带邀请码。
 *   2. 待绑邀请码先存在本地 KV,超过 30 天未领取则在启动时清掉。
 * install_id 首启生成后本地留存。
 */
object ReferralStore {
    private const val KEY_INSTALL_ID = "wt_referral_install_id"
    private const val KEY_REPORTED = "wt_referral_install_reported"
    private const val KEY_PENDING = "wt_referral_pending_code"
    private const val KEY_PENDING_AT = "wt_referral_pending_at"
    /** 待绑邀请码本地留存 30 天 */
    private const val PENDING_TTL_MS = 30L * 24 * 3600 * 1000

    /**
     * Set only by init; every method returns early or does nothing while it is null.
     */
    private var prefs: SharedPreferences? = null

    /** 待绑邀请码;consumePending 时清空 */
    var pendingInviteCode by mutableStateOf("")
        private set

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        val p = prefs!!
        // Defaults to 0 when nothing is saved; it is only used when a code is present.
        val at = p.getLong(KEY_PENDING_AT, 0L)
        val code = p.getString(KEY_PENDING, null).orEmpty()
        // 超 30 天未领取的待绑码清掉
        if (code.isNotEmpty() && System.currentTimeMillis() - at > PENDING_TTL_MS) {
            // For example, a code saved 31 days ago is older than PENDING_TTL_MS (2,592,000,000
            // ms), so both keys are removed and pendingInviteCode keeps its empty default.
            p.edit().remove(KEY_PENDING).remove(KEY_PENDING_AT).apply()
        } else {
            pendingInviteCode = code
        }
    }

    /** Callers read the install ID in property form as well. */
    @get:JvmName("installIdValue")
    val installId: String get() = getInstallId()

    /** 稳定匿名 install_id——首启生成后本地留存 */
    fun getInstallId(): String {
        val p = prefs ?: return ""
        // An empty saved ID counts as missing, so a fresh UUID replaces it.
        p.getString(KEY_INSTALL_ID, null)?.ifEmpty { null }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        // apply writes in the background; the new ID is returned straight away.
        p.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    /** 邀请码归一化:转大写 → 只留 A-Z 与 0-9 → 截前 6 */
    fun normalize(raw: String) =
        raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(CODE_LEN)

    /**
     * 首启静默上报(每 install 一次)。
     * 已登录用户不上报,直接记为已报;
     * 失败都吞掉——不能卡住首启,下次启动再试(成功才置 reported)。
     */
    suspend fun reportInstallIfNeeded() {
        val p = prefs ?: return
        if (p.getBoolean(KEY_REPORTED, false)) return
        // 已登录视作非首启:直接记报过
        if (ProfileStore.isLoggedIn()) {
            p.edit().putBoolean(KEY_REPORTED, true).apply(); return
        }
        try {
            val res = Api.service.referralInstall(
                ReferralInstallBody(installId = getInstallId(), platform = "android", osVersion = android.os.Build.VERSION.RELEASE)
            )
            // Marked as reported as soon as the call succeeds, so a reply without a usable code is
            // not retried.
            p.edit().putBoolean(KEY_REPORTED, true).apply()
            val code = normalize(res.inviteCode)
            // 回包码有效且本地尚无待绑码时,存为待绑码
            if (code.length == CODE_LEN && pendingInviteCode.isEmpty()) {
                pendingInviteCode = code
                // The timestamp starts the 30-day expiry that init checks.
                p.edit().putString(KEY_PENDING, code).putLong(KEY_PENDING_AT, System.currentTimeMillis()).apply()
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being logged as a
            // failed report.
            throw e
        } catch (e: Exception) {
            // 静默上报失败不抛、不卡首启,只落一行 log(HTTP 状态码或异常类名)
            Log.i("galnevia", "首启上报未成功(${(e as? HttpException)?.code() ?: e.javaClass.simpleName}),下次启动再试")
        }
    }

    /** 清空待绑码,并同步清掉本地 KV */
    fun consumePending() {
        pendingInviteCode = ""
        // If init has not run, only the in-memory value is cleared.
        prefs?.edit()?.remove(KEY_PENDING)?.remove(KEY_PENDING_AT)?.apply()
    }

    /** 6 位邀请码长度 */
    const val CODE_LEN = 6

    /** 截图用的预填入口;本构建中为空实现 */
    fun prefillForFixture(code: String) {
    }
}
