/*
 * Sorts navigation voice results into DiagReason values and reports counted results to Diag.
 * fallback maps an exception or HTTP status, plus the code that code pulls from the body, to a
 * reason. outcome keeps that reason when something was spoken, and otherwise picks CUT or
 * NO_START. report sends each reason and count pair, such as the list NaviVoiceTally.drain
 * returns, as an ok entry for null or a fail entry otherwise.
 */
package cn.galnevia.app.navi.voice

import cn.galnevia.app.diag.Diag
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.diag.DiagStage

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

object NaviVoiceDiag {
    const val TAIL_FLUSH_MS = 20_000L

    const val FLUSH_EVERY_MS = 600_000L

    /** 从响应体里取 "code" 字段。 */
    private val codeRe = Regex("\"code\"\\s*:\\s*\"([a-z_]{1,32})\"")

    fun fallback(status: Int, code: String?, err: Throwable?): DiagReason = when {
        err != null -> when {
            // Order matters: SocketTimeoutException is an InterruptedIOException, which is an
            // IOException, so the timeout check must come before the IOException branch.
            err is SocketTimeoutException || err is InterruptedIOException -> DiagReason.TIMEOUT
            err is IOException -> DiagReason.NETWORK
            else -> DiagReason.UNKNOWN
        }
        status == 200 -> DiagReason.DECODE
        status == 401 -> DiagReason.AUTH
        status == 403 -> DiagReason.MEMBER
        status == 422 -> DiagReason.REJECTED
        status == 429 -> DiagReason.RATE_LIMITED
        status == 400 -> when (code) {
            "bad_text" -> DiagReason.BAD_TEXT
            else -> DiagReason.UNKNOWN
        }
        // A 503 whose body code is "budget" maps to QUOTA; a 503 with no code or an unknown one
        // falls back to SERVER.
        status == 503 -> when (code) {
            "off" -> DiagReason.OFF
            "budget" -> DiagReason.QUOTA
            else -> DiagReason.SERVER
        }
        status in 500..599 -> DiagReason.SERVER
        else -> DiagReason.UNKNOWN
    }

    /** 播出来了按 [fallback] 记;没播出来按是否开播记 CUT / NO_START。 */
    fun outcome(spoken: Boolean, fallback: DiagReason?, started: Boolean): DiagReason? = when {
        // When something was spoken the fallback reason passes through as is, so a null fallback
        // stays null and report records it as a success.
        spoken -> fallback
        started -> DiagReason.CUT
        else -> DiagReason.NO_START
    }

    /**
     * A body containing "code": "budget" yields budget; a value must be 1 to 32 lowercase letters
     * or underscores, else the result is null.
     */
    fun code(body: String?): String? = body?.let { codeRe.find(it)?.groupValues?.get(1) }

    /** reason 为 null 记成功,其余记失败,带上次数。 */
    fun report(items: List<Pair<DiagReason?, Int>>) {
        for ((reason, n) in items) {
            if (reason == null) Diag.ok(DiagStage.NAVI_VOICE, count = n)
            else Diag.fail(DiagStage.NAVI_VOICE, reason, count = n)
        }
    }
}
