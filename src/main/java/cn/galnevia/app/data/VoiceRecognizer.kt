package cn.galnevia.app.data

import android.content.Context
import java.io.IOException
import java.io.InterruptedIOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Server speech recognition: PCM out, recognized phrase in. 401 asks for login,
 * and 402 quota rejections are recorded for the calling account and day.
 */
object VoiceRecognizer {
    const val TIMEOUT_MS = 13_000L

    /**
     * The limit applies to each send, so a retried recognition can take up to twice TIMEOUT_MS
     * plus the time claim needs.
     */
    private suspend fun send(pcm: ByteArray) =
        withTimeout(TIMEOUT_MS) { Api.service.asr(pcm.toRequestBody("application/octet-stream".toMediaType())) }

    /** Recognizes `pcm` and normalizes the text for `slot`.
     * All network I/O runs inside a total deadline. [claim] tries to recover a
     * dead session token before the request is sent once more. */
    suspend fun recognize(ctx: Context, pcm: ByteArray, slot: SpokenSlot,
                          claim: suspend () -> Boolean = { withContext(Dispatchers.IO) { SessionGate.awaitOnlineClaim() } }): VoiceOutcome {
        // Captured before any network work so that a login change during the call cannot alter the
        // retry check or the quota record.
        val tokenAtCall = ProfileStore.sessionToken
        val accountAtCall = ProfileStore.accountId
        val dayAtCall = VoiceQuotaDay.dayOf(Instant.now())
        return try {
            // A 409 with "session_not_active" means the session token is dead; after a
            // successful claim under the same token the request is sent once more.
            var resp = send(pcm)
            if (resp.code() == 409) {
                // The error body is read once here and shared. An unreadable body becomes "" and
                // counts as not a dead session.
                val body = runCatching { resp.errorBody()?.string() }.getOrNull().orEmpty()
                val deadSession = Api.envelopeCode(body) == "session_not_active"
                // claim runs only for a dead session, and the retry happens only if the token is
                // still the one the call started with. The retried response is not checked for 409
                // again.
                val recovered = deadSession && claim() && ProfileStore.sessionToken == tokenAtCall
                if (recovered) resp = send(pcm) else {
                    val serverRaw = Api.envelopeError(body)?.takeIf { it.isNotBlank() }
                    return serverRaw?.let { VoiceOutcome.Failed(it, VoiceNoticeKind.SERVER) }
                        ?: VoiceOutcome.Failed("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
                }
            }
            outcomeOf(resp, slot).also { outcome ->
                // Quota rejections are recorded against the account and day captured before the call.
                if (resp.code() == 402 && outcome is VoiceOutcome.Failed && outcome.kind == VoiceNoticeKind.SERVER) {
                    VoiceQuotaDay.record(ctx, accountAtCall, outcome.message, VoiceQuotaDay.rejectedDay(resp.headers()["Date"], dayAtCall), VoiceQuotaDay.dayOf(Instant.now()))
                }
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException extends CancellationException, so this catch must stay
            // before the next one, or timeouts would be rethrown as cancellation.
            offlineOr("识别超时,请检查网络", VoiceNoticeKind.TIMEOUT)
        } catch (e: CancellationException) {
            // Real coroutine cancellation is rethrown rather than turned into a failure notice.
            throw e
        } catch (e: InterruptedIOException) {
            // A call deadline can also surface as an InterruptedIOException.
            offlineOr("识别超时,请检查网络", VoiceNoticeKind.TIMEOUT)
        } catch (e: IOException) {
            offlineOr("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
        } catch (e: Throwable) {
            // Any other failure is reported without checking connectivity.
            VoiceOutcome.Failed("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
        }
    }

    /**
     * 402 falls through to the else branch, giving the SERVER kind that the quota record requires.
     */
    internal fun outcomeOf(resp: Response<AsrResult>, slot: SpokenSlot = SpokenSlot.END): VoiceOutcome {
        val code = resp.code()
        return when {
            resp.isSuccessful -> {
                val raw = resp.body()?.text.orEmpty()
                val phrase = SpokenDestination.normalize(raw, slot)
                // Normalization can reduce speech to nothing, which is reported as EMPTY rather
                // than as empty Text.
                if (phrase.isEmpty()) VoiceOutcome.Failed("没听清,请再说一次", VoiceNoticeKind.EMPTY)
                else VoiceOutcome.Text(phrase)
            }
            code == 400 -> serverError(resp)
                ?.let { VoiceOutcome.Failed(it, VoiceNoticeKind.SERVER_RETRYABLE) }
                ?: VoiceOutcome.Failed("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
            code == 502 -> serverError(resp)
                ?.let { VoiceOutcome.Failed(it, VoiceNoticeKind.SERVER_RETRYABLE) }
                ?: VoiceOutcome.Failed("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
            code == 504 -> serverError(resp)
                ?.let { VoiceOutcome.Failed(it, VoiceNoticeKind.SERVER_RETRYABLE) }
                ?: VoiceOutcome.Failed("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
            code == 429 -> serverError(resp)?.let { VoiceOutcome.Failed(it, VoiceNoticeKind.SERVER_RETRYABLE) }
                ?: VoiceOutcome.Failed("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
            code == 401 -> VoiceOutcome.Failed("登录后可用语音说地址", VoiceNoticeKind.LOGIN)
            else -> serverError(resp)?.let { VoiceOutcome.Failed(it, VoiceNoticeKind.SERVER) }
                ?: VoiceOutcome.Failed("暂时没能识别,请再试一次", VoiceNoticeKind.GENERIC)
        }
    }

    /** Reports the missing connection when offline; otherwise the given message and kind. */
    private fun offlineOr(text: String, kind: VoiceNoticeKind): VoiceOutcome =
        if (!NetworkState.onlineNow()) VoiceOutcome.Failed("没有网络连接。搜索和算路需要联网。", VoiceNoticeKind.OFFLINE)
        else VoiceOutcome.Failed(text, kind)

    /** The server's error message from the error body, or null when missing or blank. */
    private fun serverError(resp: Response<*>): String? {
        val raw = runCatching { resp.errorBody()?.string() }.getOrNull() ?: return null
        return Api.envelopeError(raw)?.takeIf { it.isNotBlank() }
    }
}
