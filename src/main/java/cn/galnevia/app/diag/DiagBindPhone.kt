package cn.galnevia.app.diag

import cn.galnevia.app.data.PhoneMerge
import retrofit2.HttpException

/**
 * bind-phone 的 outcome 决策：把绑定手机号调用抛出的异常映射到 outcome。
 *
 * 规则见纯 [outcome]；[track] 把它接到调用上（成功 ok / 抛错按 [outcome] 记 fail 后重抛）。
 * 422 按短信发出时刻由 [DiagSMSClock] 拆分原因。
 */
object DiagBindPhone {

    /**
     * 纯决策（可测）。[e]==null = 成功 = [DiagOutcome.Ok]。
     *
     * - HttpException：merge 且 needsMeCheck(code) → null；phone_already_bound → Ok；
     *   phone_taken：非 merge、有合并凭据且 rules 未标 [DiagBreak.BIND_MERGE_REPORTED] → null，
     *   否则 Fail([DiagReason.PHONE_TAKEN])。
     * - 其余按 [DiagFailKind]：取消/ProductFlow → null；Transport → 其 reason；SessionLost → AUTH；
     *   Decode → DECODE；Other → UNKNOWN。
     * - Status：422 且非 merge → [DiagSMSClock.reason]；429 → RATE_LIMITED；408 → TIMEOUT；
     *   ≥500 → SERVER；其它 → UNKNOWN。
     *
     * @param merge 是否合并入口。
     * @param smsSentAt 最近验证码发出 epoch ms；未知 null。
     * @param errCode 已从 [e] 提取的后端 code；null 则由 [DiagFailKind.codeOf] 提取。
     * @param hasTicket 是否带合并凭据；null 则从响应体解析判断。
     */
    fun outcome(
        e: Throwable?,
        merge: Boolean,
        smsSentAt: Long?,
        nowMs: Long,
        rules: DiagRules = DiagRules(),
        errCode: String? = null,
        hasTicket: Boolean? = null,
    ): DiagOutcome? {
        if (e == null) return DiagOutcome.Ok
        // An explicit errCode wins over the code extracted from e, and it is also handed to
        // DiagFailKind.of.
        val code = errCode ?: DiagFailKind.codeOf(e)
        if (e is HttpException) {
            // This merge check runs before the phone_taken and already-bound checks. Those codes
            // can only reach them if needsMeCheck(code) is false.
            if (merge && PhoneMerge.needsMeCheck(code)) {
                // 合并入口待 me_check，不在此记账
                return null
            }
            if (code == "phone_already_bound") return DiagOutcome.Ok      // 幂等已绑视为成功
            if (code == "phone_taken") {
                // 该手机号已绑到另一账号（409）
                val ticket = hasTicket ?: (PhoneMerge.ask(DiagFailKind.bodyOf(e)) != null)
                if (merge || !ticket || rules.broken.contains(DiagBreak.BIND_MERGE_REPORTED)) {
                    return DiagOutcome.Fail(DiagReason.PHONE_TAKEN)
                }
                // 非合并入口且带合并凭据：不记
                return null
            }
        }
        return when (val k = DiagFailKind.of(e, hadSession = true, rules = rules, errCode = code)) {
            DiagFailKind.Canceled, DiagFailKind.ProductFlow -> null   // 取消/产品流程 → 不记
            is DiagFailKind.Transport -> DiagOutcome.Fail(k.reason)    // 传输失败 → 其 reason
            DiagFailKind.SessionLost -> DiagOutcome.Fail(DiagReason.AUTH)  // 会话失效 → AUTH
            DiagFailKind.Decode -> DiagOutcome.Fail(DiagReason.DECODE)
            DiagFailKind.Other -> DiagOutcome.Fail(DiagReason.UNKNOWN)
            is DiagFailKind.Status -> DiagOutcome.Fail(
                when {
                    // On the merge path, 422 falls through to the else branch and becomes UNKNOWN.
                    k.code == 422 && !merge -> DiagSMSClock.reason(smsSentAt, nowMs, rules)
                    k.code == 429 -> DiagReason.RATE_LIMITED
                    k.code == 408 -> DiagReason.TIMEOUT
                    // For example, 503 gives SERVER, while 404 or 401 give UNKNOWN.
                    k.code >= 500 -> DiagReason.SERVER
                    else -> DiagReason.UNKNOWN                     // 其它 HTTP 非 OK
                }
            )
        }
    }

    /** 成功记 ok，否则按 [outcome] 记 fail 后重抛（调用方照旧走原 catch）。 */
    suspend fun <T> track(merge: Boolean, block: suspend () -> T): T {
        val res: T
        try {
            res = block()
        } catch (e: Throwable) {
            // A null outcome records nothing, but the exception is still rethrown. This includes
            // cancellation, so it keeps propagating.
            outcome(
                e, merge,
                DiagSMSClock.lastSent(DiagSMSClock.Purpose.BIND),
                System.currentTimeMillis(),
            )?.record(DiagStage.BIND_PHONE, DiagRequestID.of(e))
            throw e
        }
        // This is outside the try, so it runs only when block returned. A throw from here is not
        // recorded as a bind failure.
        Diag.ok(DiagStage.BIND_PHONE)
        return res
    }

    /**
     * me_check(had_phone) 验收：hasPhone 且 rules 未标 [DiagBreak.BIND_ME_CHECK_UNKNOWN] → Ok，
     * 否则 Fail(UNKNOWN)。
     */
    fun afterMeCheck(hasPhone: Boolean, rules: DiagRules = DiagRules()): DiagOutcome =
        if (hasPhone && !rules.broken.contains(DiagBreak.BIND_ME_CHECK_UNKNOWN)) DiagOutcome.Ok
        else DiagOutcome.Fail(DiagReason.UNKNOWN)
}
