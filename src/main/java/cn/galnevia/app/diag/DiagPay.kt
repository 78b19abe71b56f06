/*
 * Maps each payment step to a diagnostic reason: order-creation errors through DiagFailKind,
 * WeChat response codes, Alipay verdicts, and the final order-query result. The mapping functions
 * only return values. Only report and fail write to Diag under the PAY stage, and report goes
 * through settled and DiagOutcome.record.
 */
package cn.galnevia.app.diag

import cn.galnevia.app.data.AlipayVerdict
import cn.galnevia.app.data.PayOutcome

/**
 * 支付的归因门面：下单失败 / 微信响应 / 支付宝结果 / 查单终局分别映射到原因。
 */
object DiagPay {

    /**
     * 下单失败落哪个桶。先经 [DiagFailKind.of] 归一化；[DiagFailKind.Canceled] 与
     * [DiagFailKind.ProductFlow] 不算失败，返 null。
     */
    fun orderFailure(
        e: Throwable,
        rules: DiagRules = DiagRules(),
        errCode: String? = null,
    ): DiagReason? {
        val kind = DiagFailKind.of(e, true, rules, errCode)
        return when (kind) {
            DiagFailKind.Canceled, DiagFailKind.ProductFlow -> null
            is DiagFailKind.Transport -> kind.reason
            // A lost session is recorded as AUTH, not as an order-creation failure.
            DiagFailKind.SessionLost -> DiagReason.AUTH
            is DiagFailKind.Status ->
                if (kind.code == 429) DiagReason.RATE_LIMITED else DiagReason.ORDER_CREATE
            // Any status except 429, plus decode errors and anything unclassified, falls into
            // ORDER_CREATE. For example, 500 gives ORDER_CREATE and 429 gives RATE_LIMITED.
            DiagFailKind.Decode, DiagFailKind.Other -> DiagReason.ORDER_CREATE
        }
    }

    /** 微信支付响应码的归因：`-1` 记 SDK_FAILED，`-2`（用户取消）不记，其余不记。 */
    fun wechatResp(errCode: Int, rules: DiagRules = DiagRules()): DiagReason? = when (errCode) {
        -1 -> DiagReason.SDK_FAILED
        // 用户取消；PAY_CANCEL_REPORTED 开关把它记成失败
        -2 ->
            if (rules.broken.contains(DiagBreak.PAY_CANCEL_REPORTED)) DiagReason.SDK_FAILED else null
        else -> null
    }

    /**
     * 支付宝结果的归因：NetworkError/Failed 记 SDK_FAILED；Cancelled 不记
     * （PAY_CANCEL_REPORTED 开关下记 SDK_FAILED）；Settle/Ignore 不记。
     */
    internal fun alipay(v: AlipayVerdict, rules: DiagRules = DiagRules()): DiagReason? = when (v) {
        AlipayVerdict.NetworkError -> DiagReason.SDK_FAILED
        // Network errors and plain failures share SDK_FAILED, so the recorded reason does not tell
        // them apart.
        AlipayVerdict.Failed -> DiagReason.SDK_FAILED
        AlipayVerdict.Cancelled ->
            if (rules.broken.contains(DiagBreak.PAY_CANCEL_REPORTED)) DiagReason.SDK_FAILED else null
        AlipayVerdict.Settle, AlipayVerdict.Ignore -> null
    }

    /**
     * 把查单收敛出的业务结果映射成结果值。Success=Ok；Pending→Fail(VERIFY_FAILED)；
     * Cancelled/Failed→null（不在此入账）。
     */
    fun settled(o: PayOutcome, rules: DiagRules = DiagRules()): DiagOutcome? = when (o) {
        is PayOutcome.Success -> DiagOutcome.Ok
        is PayOutcome.Pending ->
            // PAY_PENDING_AS_OK：把待确认记成成功
            if (rules.broken.contains(DiagBreak.PAY_PENDING_AS_OK)) DiagOutcome.Ok
            else DiagOutcome.Fail(DiagReason.VERIFY_FAILED)
        is PayOutcome.Cancelled, is PayOutcome.Failed -> null
    }

    /** 查单终局入账。 */
    fun report(o: PayOutcome, rid: DiagRequestID? = null) {
        // settled is called without a rules argument here. A null result, from Cancelled or
        // Failed, records nothing.
        settled(o)?.record(DiagStage.PAY, rid)
    }

    /** 直接记一笔支付失败。 */
    fun fail(r: DiagReason, rid: DiagRequestID? = null) {
        // Bypasses the mapping functions above, so the caller picks the reason.
        Diag.fail(DiagStage.PAY, r, rid = rid)
    }
}
