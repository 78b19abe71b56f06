/*
 * Turns login, SMS-send and WeChat authorization failures into diagnostic reasons and records them
 * against the LOGIN or BIND_PHONE stage. A thrown error is first sorted by DiagFailKind.of. The
 * pure mapping functions (reason, smsSendReason, sendOutcome, wechatAuth) then pick a DiagReason,
 * or null for cases that are not reported. The track wrappers run a suspend call, report its
 * failure through Diag and rethrow it. After a success, track records LOGIN as ok and trackSend
 * stamps DiagSMSClock.
 */
package cn.galnevia.app.diag

import cn.galnevia.app.ui.share.WeChatAuthState
import retrofit2.HttpException

object DiagLogin {

    enum class Method { SMS, WECHAT }

    /**
     * Always classifies with hadSession = true. For SMS logins, a lost session is judged by
     * DiagSMSClock from the last send time.
     */
    fun reason(
        m: Method, e: Throwable, smsSentAt: Long?, nowMs: Long,
        rules: DiagRules = DiagRules(), errCode: String? = null,
    ): DiagReason? = when (val kind = DiagFailKind.of(e, hadSession = true, rules, errCode)) {
        DiagFailKind.Canceled, DiagFailKind.ProductFlow -> null
        is DiagFailKind.Transport -> kind.reason
        DiagFailKind.SessionLost -> when (m) {
            Method.SMS -> DiagSMSClock.reason(smsSentAt, nowMs, rules)
            Method.WECHAT -> DiagReason.WECHAT_FAILED
        }
        DiagFailKind.Decode -> DiagReason.DECODE
        DiagFailKind.Other -> DiagReason.UNKNOWN
        is DiagFailKind.Status -> {
            // With LOGIN_SERVER_MAP broken, every status is UNKNOWN. Otherwise 503 gives SERVER,
            // and 404 gives WECHAT_FAILED for WeChat or UNKNOWN for SMS.
            if (DiagBreak.LOGIN_SERVER_MAP in rules.broken) DiagReason.UNKNOWN
            else if (kind.code == 429) DiagReason.RATE_LIMITED
            else if (kind.code >= 500) DiagReason.SERVER
            else when (m) {
                Method.WECHAT -> DiagReason.WECHAT_FAILED
                Method.SMS -> DiagReason.UNKNOWN
            }
        }
    }

    fun smsSendReason(
        e: Throwable, hadSession: Boolean, rules: DiagRules = DiagRules(),
        errCode: String? = null,
    ): DiagReason? = when (val kind = DiagFailKind.of(e, hadSession, rules, errCode)) {
        DiagFailKind.Canceled, DiagFailKind.ProductFlow -> null
        is DiagFailKind.Transport -> kind.reason
        DiagFailKind.SessionLost -> DiagReason.AUTH
        DiagFailKind.Decode -> DiagReason.SMS_SEND
        DiagFailKind.Other -> DiagReason.SMS_SEND
        is DiagFailKind.Status -> when (kind.code) {
            429 -> DiagReason.RATE_LIMITED
            else -> DiagReason.SMS_SEND
        }
    }

    fun sendOutcome(
        p: DiagSMSClock.Purpose, e: Throwable,
        rules: DiagRules = DiagRules(), errCode: String? = null,
    ): DiagOutcome? {
        // A BIND send refused as phone_already_bound counts as success. A caller-supplied errCode
        // wins over the code read from the exception.
        if (p == DiagSMSClock.Purpose.BIND && e is HttpException &&
            (errCode ?: DiagFailKind.codeOf(e)) == "phone_already_bound") return DiagOutcome.Ok
        // Only BIND sends are classified as having a session.
        return smsSendReason(e, hadSession = p == DiagSMSClock.Purpose.BIND, rules, errCode)
            ?.let(DiagOutcome::Fail)
    }

    fun wechatAuth(
        verdict: WeChatAuthState.Verdict, errCode: Int, code: String?,
        rules: DiagRules = DiagRules(),
    ): DiagReason? = when {
        // Responses whose verdict is not MATCH are not reported. Success needs both errCode 0 and
        // a non-empty code.
        verdict != WeChatAuthState.Verdict.MATCH -> null
        errCode == 0 && !code.isNullOrEmpty() -> null
        // With LOGIN_SDK_CANCEL broken, these codes report WECHAT_FAILED instead of WECHAT_DENIED.
        errCode == -2 || errCode == -4 ->
            if (DiagBreak.LOGIN_SDK_CANCEL in rules.broken) DiagReason.WECHAT_FAILED
            else DiagReason.WECHAT_DENIED
        else -> DiagReason.WECHAT_FAILED
    }

    suspend fun <T> track(m: Method, body: suspend () -> T): T {
        val result = try {
            body()
        } catch (t: Throwable) {
            // The failure is reported only if reason gives non-null, and it is always rethrown, so
            // callers still see the exception.
            reason(m, t, DiagSMSClock.lastSent(p = DiagSMSClock.Purpose.LOGIN),
                System.currentTimeMillis())?.let { Diag.fail(DiagStage.LOGIN, it, rid = DiagRequestID.of(t)) }
            throw t
        }
        Diag.ok(DiagStage.LOGIN)
        return result
    }

    suspend fun <T> trackSend(p: DiagSMSClock.Purpose, body: suspend () -> T): T {
        val result = try {
            body()
        } catch (t: Throwable) {
            val stage = if (p == DiagSMSClock.Purpose.LOGIN) DiagStage.LOGIN else DiagStage.BIND_PHONE
            sendOutcome(p, t)?.record(stage, DiagRequestID.of(t))
            throw t
        }
        // The clock is stamped only after a successful send, so a failed send leaves the earlier
        // time for reason to use.
        DiagSMSClock.sent(p)
        return result
    }

    fun wechatNotInstalled() {
        Diag.fail(DiagStage.LOGIN, DiagReason.WECHAT_NOT_INSTALLED)
    }

    fun wechatAuthResp(verdict: WeChatAuthState.Verdict, errCode: Int, code: String?) {
        wechatAuth(verdict, errCode, code)?.let { Diag.fail(DiagStage.LOGIN, it) }
    }

    fun wechatLaunchFailed() {
        Diag.fail(DiagStage.LOGIN, DiagReason.WECHAT_FAILED)
    }
}
