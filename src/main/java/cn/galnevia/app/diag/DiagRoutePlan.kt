/*
 * Classifies route-planning results into DiagReason values and records them under ROUTE_PLAN
 * through Diag. report picks the path: a 204 first, then other successful responses through
 * successReason, then error responses through reason. transportFailure handles thrown errors
 * instead of responses.
 */
package cn.galnevia.app.diag

import cn.galnevia.app.data.Api
import java.util.concurrent.CancellationException
import retrofit2.Response

object DiagRoutePlan {

    fun reason(status: Int, errorBody: String, hadToken: Boolean): DiagReason? {
        val code = Api.envelopeCode(errorBody)
        // A 401 sent without a token, a 403 whose envelope code is account_banned, or a 409 whose
        // code is session_not_active gives null, and report then records nothing.
        return when (status) {
            204 -> DiagReason.NO_ROUTE
            402 -> DiagReason.QUOTA
            200 -> DiagReason.DECODE
            401 -> if (hadToken) DiagReason.AUTH else null
            403 -> if (code == "account_banned") null else DiagReason.http(403)
            409 -> if (code == "session_not_active") null else DiagReason.http(409)
            else -> DiagReason.http(status)
        }
    }

    fun successReason(legCount: Int?, rules: DiagRules = DiagRules()): DiagReason? = when {
        legCount == null -> DiagReason.DECODE
        legCount > 0 -> null
        DiagBreak.ZERO_LEGS_AS_DECODE in rules.broken -> DiagReason.DECODE
        else -> DiagReason.NO_ROUTE
    }

    fun report(resp: Response<*>, hadToken: Boolean, legCount: Int?, durMs: Int) {
        val rid = DiagRequestID.of(resp)
        // This is checked before isSuccessful because 204 is also a success code, so it records
        // NO_ROUTE without looking at legCount.
        if (resp.code() == 204) {
            Diag.fail(DiagStage.ROUTE_PLAN, DiagReason.NO_ROUTE, rid = rid)
        } else if (resp.isSuccessful) {
            val r = successReason(legCount)
            if (r == null) Diag.ok(DiagStage.ROUTE_PLAN, durMs = durMs) else Diag.fail(DiagStage.ROUTE_PLAN, r, rid = rid)
        } else {
            // peek reads the body without consuming the source, the text is cut to 2048 chars, and
            // a failed read becomes an empty string.
            val body = runCatching { resp.errorBody()?.source()?.peek()?.readUtf8().orEmpty().take(2048) }.getOrDefault("")
            reason(resp.code(), body, hadToken)?.let { Diag.fail(DiagStage.ROUTE_PLAN, it, rid = rid) }
        }
    }

    fun transportFailure(e: Throwable) {
        // Cancellation is dropped before any classification.
        if (e is CancellationException) return
        DiagReason.transport(e)?.let { Diag.fail(DiagStage.ROUTE_PLAN, it, rid = DiagRequestID.of(e)) }
    }
}
