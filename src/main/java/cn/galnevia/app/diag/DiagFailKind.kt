/*
 * Sorts a thrown Throwable into one diagnostic failure kind, with no side effects. The checks in
 * `of` run in a fixed order: cancellation and product-flow cases come before HTTP status, then
 * decoding, then timeout, then generic I/O. `bodyOf` peeks at an HTTP error body and `codeOf`
 * parses the envelope code from it. `of` calls `codeOf` only when the caller passes no errCode.
 */
package cn.galnevia.app.diag

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.PhoneGate
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

// DiagFailKind.kt — DiagFailKind 决策表。
// 给定一个抛出点的 Throwable，判定它属于哪一类、在诊断事件里该写哪个原因码。
// 纯函数、无副作用。

/** 抛出点分类。 */
sealed class DiagFailKind {
    class Transport(val reason: DiagReason) : DiagFailKind()
    class Status(val code: Int) : DiagFailKind()
    object Decode : DiagFailKind()
    object Canceled : DiagFailKind()
    object ProductFlow : DiagFailKind()
    object SessionLost : DiagFailKind()
    object Other : DiagFailKind()

    companion object {
        /** 读 HttpException 的错误响应体（最多 4096 字符；非 HTTP、缺失或读失败得 ""）。 */
        fun bodyOf(e: Throwable): String {
            val http = e as? HttpException ?: return ""
            return runCatching {
                // peek() reads without consuming the source, so the error body can still be read
                // later; any exception along the chain falls back to "".
                http.response()?.errorBody()?.source()?.peek()?.readUtf8()?.take(4096) ?: ""
            }.getOrDefault("")
        }

        /** 服务端信封 error.code（从 [bodyOf] 的响应体解析）。 */
        fun codeOf(e: Throwable): String = Api.envelopeCode(bodyOf(e))

        /**
         * 401：hadSession 为真 → SessionLost；否则 → ProductFlow。
         * errCode 为 null 时由 [codeOf] 从响应体取。
         */
        fun of(e: Throwable, hadSession: Boolean = true, rules: DiagRules = DiagRules(), errCode: String? = null): DiagFailKind {
            // This is checked first so that a cancellation is never counted as a status or
            // transport failure.
            if (e is CancellationException) return Canceled
            if (e is PhoneGate.BindDismissed) return ProductFlow
            if (e is HttpException) {
                val code = e.code()
                // 403 account_banned（封号）/ phone_required（绑号 gate）= 产品流程，先于 Status 分流。
                val ec = errCode ?: codeOf(e)
                if (code == 403 && (ec == "account_banned" || ec == "phone_required")) return ProductFlow
                // 409 session_not_active = 产品流程，不当 Status。
                if (code == 409 && ec == "session_not_active") return ProductFlow
                // For example, a 401 with hadSession=false means the user never had a session, so
                // it is product flow rather than a lost session.
                if (code == 401) return if (hadSession) SessionLost else ProductFlow
                // Every other HTTP code lands here, including 403 or 409 with a different envelope
                // code; for example, 403 "forbidden" gives Status(403).
                return Status(code)
            }
            if (e is SerializationException) return Decode
            // The timeout test runs before the IOException branch, so a timeout that is also an
            // IOException is reported as TIMEOUT rather than NETWORK.
            if (DiagReason.isTimeout(e, rules)) return Transport(DiagReason.TIMEOUT)
            if (e is IOException) {
                // 消息含 "Canceled" 的 IOException 视为取消；CANCEL_AS_NETWORK 时改判为 NETWORK。
                if (e.message?.contains("Canceled", true) == true) {
                    return if (rules.broken.contains(DiagBreak.CANCEL_AS_NETWORK)) Transport(DiagReason.NETWORK) else Canceled
                }
                return Transport(DiagReason.NETWORK)
            }
            // Any throwable that matches none of the checks above, such as an
            // IllegalStateException, ends up here.
            return Other
        }
    }
}
