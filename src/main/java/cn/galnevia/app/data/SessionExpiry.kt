/*
 * Holds app-wide login-expiry state as Compose snapshot state, so UI that reads it recomposes when
 * it changes. Callers flag expiry with or without a reason, or the user asks to log in, and the UI
 * calls clear once it has handled the prompt. wantsLogin is a one-shot edge read and reset by
 * consumeLoginRequest. The ever-logged-in flag is mirrored into shared preferences, so init must
 * run before markLoggedIn or forgetLoggedIn can persist anything.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 登录过期的共享状态:是否需要重新登录、过期原因、登录请求,以及持久化的「曾登录过」标记。 */
object SessionExpiry {

    /**
     * Set by flag, flagRevoked or askRelogin; only clear resets it.
     */
    var needsLogin: Boolean by mutableStateOf(false)
        private set

    /** 用户主动要登录(由 [askRelogin] 置位),区别于被动过期。 */
    var userAskedLogin: Boolean by mutableStateOf(false)
        private set

    /** 「请求登录」的一次性边沿,由 [consumeLoginRequest] 消费。 */
    var wantsLogin: Boolean by mutableStateOf(false)
        private set

    /** 当前打开的登录页数量。 */
    var loginPagesOpen: Int by mutableIntStateOf(0)
        private set

    /** 曾登录过的持久标记,保存在共享 prefs 中。 */
    var everLoggedIn: Boolean by mutableStateOf(false)
        private set

    /** 登录态被收回的原因;普通过期([flag])为 null。 */
    var endReason: SessionEndReason? by mutableStateOf(null)
        private set

    /**
     * Stays null until init runs; while it is null, the persisting calls skip the write through
     * their safe calls.
     */
    private var prefs: SharedPreferences? = null
    private const val KEY_EVER = "wt_ever_logged_in"

    /** 从共享 prefs 恢复标记;内存里已登录也算曾登录,并补写标记。 */
    fun init(context: Context) {
        val p = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE).also { prefs = it }
        val stored = p.getBoolean(KEY_EVER, false)
        // Example: if stored is false but ProfileStore reports logged in, the result is true, and
        // the next line writes the key back.
        everLoggedIn = stored || ProfileStore.isLoggedIn()
        if (everLoggedIn && !stored) p.edit().putBoolean(KEY_EVER, true).apply()
    }

    /** 标记曾登录并持久化。 */
    fun markLoggedIn() {
        // If the flag is already true, the key was already loaded or written, so the write is
        // skipped.
        if (everLoggedIn) return
        everLoggedIn = true
        prefs?.edit()?.putBoolean(KEY_EVER, true)?.apply()
    }

    /** 清除曾登录标记及其持久化值。 */
    fun forgetLoggedIn() {
        everLoggedIn = false
        prefs?.edit()?.remove(KEY_EVER)?.apply()
    }

    /** 标记需要重新登录(无原因)。 */
    fun flag() {
        endReason = null
        needsLogin = true
    }

    /** 同上,但带上原因。 */
    fun flagRevoked(code: String, message: String) {
        endReason = SessionEndReason(code, message)
        needsLogin = true
    }

    /** 用户主动要登录;已登录则改发登录请求。 */
    fun askRelogin() {
        // When the user is already logged in, only the wantsLogin edge is raised and needsLogin
        // stays unchanged.
        if (ProfileStore.isLoggedIn()) requestLogin() else { userAskedLogin = true; needsLogin = true }
    }

    /** 置 wantsLogin 边沿。 */
    fun requestLogin() { wantsLogin = true }

    /** 一次性消费 wantsLogin。 */
    fun consumeLoginRequest(): Boolean {
        if (!wantsLogin) return false
        wantsLogin = false
        return true
    }

    fun loginPageShown() { loginPagesOpen += 1 }

    /**
     * Clamped so that an unmatched gone call cannot drive the count below zero.
     */
    fun loginPageGone() { loginPagesOpen = (loginPagesOpen - 1).coerceAtLeast(0) }

    /** 清除过期状态,顺带清原因与 userAskedLogin。 */
    fun clear() {
        needsLogin = false
        endReason = null
        userAskedLogin = false
    }
}
