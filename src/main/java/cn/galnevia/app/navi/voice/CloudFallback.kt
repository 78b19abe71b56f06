/*
 * Holds stateless rules for falling back from cloud speech to system speech: whether a failure
 * counts, whether the breaker is open, which banner reason applies, and whether a success proves
 * the link works. CloudBreaker uses tripCounts, breakerOpen and provesOnline to move its state.
 */
package cn.galnevia.app.navi.voice

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

object CloudFallback {
    /**
     * deadlineTrips is inclusive: 40 texts gives true and 41 gives false.
     */
    const val DEADLINE_TRIP_MAX = 40
    /**
     * Cooling period: with trippedAt 1_000, breakerOpen is true up to now 90_999 and false from
     * 91_000.
     */
    const val BREAKER_MS = 90_000L

    enum class Reason(val banner: String) {
        NETWORK("信号不好,播报暂时改用系统语音"),
        SERVER("在线语音暂时不可用,播报改用系统语音")
    }

    /** true = 请求发出晚于恢复、复位和上次好结果,算一次新故障。 */
    fun tripCounts(issuedAt: Long, restoredAt: Long, resetAt: Long, goodAt: Long = 0L): Boolean = issuedAt > maxOf(restoredAt, resetAt, goodAt)

    /** 跳过闸、之后没恢复、且未过 [BREAKER_MS] 才算打开。 */
    fun breakerOpen(trippedAt: Long, now: Long, restoredAt: Long): Boolean = trippedAt > 0 && restoredAt <= trippedAt && now - trippedAt < BREAKER_MS

    /** 连接类异常算 NETWORK,5xx 算 SERVER,其余不回退。 */
    fun reason(status: Int, err: Throwable?): Reason? = when {
        // An exception wins over the status, so any other exception gives null even with a 5xx
        // status.
        err != null -> if (isConnectionError(err)) Reason.NETWORK else null
        status in 500..599 -> Reason.SERVER
        else -> null
    }

    /** 沿 cause 链最多查 4 层;取消不算连接错误。 */
    private fun isConnectionError(err: Throwable?): Boolean {
        var ex = err
        // Checks at most four throwables, err and three nested causes. A connection error buried
        // deeper gives false, and a cancellation met first also stops the search with false.
        repeat(4) {
            if (ex == null) return false
            if (ex is CancellationException) return false
            if (ex is UnknownHostException || ex is SocketException || ex is SocketTimeoutException || ex is SSLException) return true
            ex = ex?.cause
        }
        return false
    }

    fun deadlineTrips(textCount: Int): Boolean = textCount <= DEADLINE_TRIP_MAX

    /** 成功且没超时才算在线。 */
    fun provesOnline(ok: Boolean, latencyMs: Long, timeoutMs: Long): Boolean = ok && latencyMs <= timeoutMs
}
