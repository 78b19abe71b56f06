/*
 * Defines the fixed set of diagnostic failure reasons, each with the string carried in reports.
 * Helpers map HTTP status codes and request exceptions onto these reasons. transport checks
 * exception types in a fixed order, hands status codes to http and timeout detection to isTimeout.
 * A DiagRules break flag can move timeouts from TIMEOUT to NETWORK.
 */
package cn.galnevia.app.diag

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/** 诊断失败原因；[wire] 是上报用的字符串。 */
enum class DiagReason(val wire: String) {
    // ==================== 共用 ====================
    NETWORK("network"),
    TIMEOUT("timeout"),
    SERVER("server"),
    RATE_LIMITED("rate_limited"),
    AUTH("auth"),
    DECODE("decode"),
    UNKNOWN("unknown"),

    KEY_REJECTED("key_rejected"),
    QUOTA("quota"),
    SDK_INIT("sdk_init"),

    DENIED("denied"),
    RESTRICTED("restricted"),
    SERVICE_OFF("service_off"),
    NO_FIX("no_fix"),
    APPROXIMATE("approximate"),
    NO_ROUTE("no_route"),
    SDK_ERROR("sdk_error"),

    NO_PAGE("no_page"),

    SDK_ROUTE("sdk_route"),
    NO_LOCATION("no_location"),

    OS_KILLED("os_killed"),
    ABNORMAL_EXIT("abnormal_exit"),
    MEMORY("memory"),
    EXPIRED("expired"),

    NO_RESULT("no_result"),
    INTERRUPTED("interrupted"),

    CODE_WRONG("code_wrong"),
    CODE_EXPIRED("code_expired"),
    SMS_SEND("sms_send"),

    WECHAT_NOT_INSTALLED("wechat_not_installed"),
    WECHAT_DENIED("wechat_denied"),
    WECHAT_FAILED("wechat_failed"),
    APPLE_FAILED("apple_failed"),
    PHONE_TAKEN("phone_taken"),

    PRODUCTS_FETCH("products_fetch"),
    PURCHASE_FAILED("purchase_failed"),
    PENDING("pending"),
    VERIFY_FAILED("verify_failed"),
    RESTORE_FAILED("restore_failed"),
    ORDER_CREATE("order_create"),
    SDK_FAILED("sdk_failed"),
    NOT_INSTALLED("not_installed"),
    CONFLICT("conflict"),
    TOO_LARGE("too_large"),
    REJECTED("rejected"),
    FORMAT("format"),

    REGISTER_FAILED("register_failed"),
    TOKEN_UPLOAD("token_upload"),
    BREAKER("breaker"),

    OFF("off"),
    BAD_TEXT("bad_text"),
    MEMBER("member"),

    NO_CALLBACK("no_callback"),
    SESSION_LOST("session_lost"),
    NO_START("no_start"),
    CUT("cut"),

    STALE("stale"),
    UNREADABLE("unreadable"),
    PLAIN_FALLBACK("plain_fallback"),
    ;

    companion object {
        /** 各阶段共用的原因。 */
        val common = setOf(NETWORK, TIMEOUT, SERVER, RATE_LIMITED, AUTH, DECODE, UNKNOWN)

        /**
         * Only 401, 408 and 429 have their own reasons. Any code of 500 or above is SERVER, so 503
         * gives SERVER, while 404 or 400 falls to UNKNOWN.
         */
        fun http(code: Int) = when (code) {
            401 -> AUTH
            408 -> TIMEOUT
            429 -> RATE_LIMITED
            else -> if (code >= 500) SERVER else UNKNOWN
        }

        /** 把请求异常归一成原因；取消返回 null。 */
        fun transport(e: Throwable, rules: DiagRules = DiagRules()): DiagReason? = when {
            // Checked first so that a cancellation yields null, meaning there is nothing to
            // record, instead of a failure.
            e is CancellationException -> null
            // Retrofit raises this for a non-2xx response, and its status code picks the reason
            // through http.
            e is HttpException -> http(e.code())
            // A response body that cannot be parsed is reported as DECODE rather than as a network
            // problem.
            e is SerializationException -> DECODE
            // 必须在 IOException 之前：超时异常都是 IOException 的子类
            isTimeout(e, rules) -> TIMEOUT
            // 消息含 Canceled 的 IOException 视为取消
            e is IOException -> if (e.message?.contains("Canceled", true) == true) null else NETWORK
            else -> UNKNOWN
        }

        /**
         * SocketTimeoutException 一律算超时；其他 InterruptedIOException 消息含 timeout 时也算，
         * 除非 [DiagBreak.CALL_TIMEOUT_AS_NETWORK] 打开。
         */
        fun isTimeout(e: Throwable, rules: DiagRules = DiagRules()): Boolean {
            if (e is SocketTimeoutException) return true
            // This covers an interrupted IO exception whose message contains "timeout" in any
            // letter case. It counts only while CALL_TIMEOUT_AS_NETWORK is off. When the flag is
            // on, transport falls through to the IOException branch and reports NETWORK.
            return e is InterruptedIOException &&
                !rules.broken.contains(DiagBreak.CALL_TIMEOUT_AS_NETWORK) &&
                e.message?.contains("timeout", true) == true
        }
    }
}
