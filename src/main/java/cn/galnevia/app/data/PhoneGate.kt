package cn.galnevia.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Phone-bind gate for backend calls that require a bound phone.
 *
 * The backend rejects such a call with `403` and an envelope whose `code` is
 * [REQUIRED_CODE]. This object turns that rejection into a bind sheet and
 * retries the call once the user has bound a phone.
 */
object PhoneGate {
    /** Error code the backend uses for a missing phone binding. */
    const val REQUIRED_CODE = "phone_required"
    const val MESSAGE = "发布内容前请先绑定手机号"

    /**
     * The sheet currently asking, or null. Non-null means a phone gate is being
     * shown; [resolve] completes it with the user's answer.
     */
    var pending by mutableStateOf<Request?>(null)
        private set

    private val json = Json { ignoreUnknownKeys = true }

    /** Injected rather than reached for, so the decisions below can be tested
     * without a [ProfileStore]. */
    internal var hasPhone: () -> Boolean? = { ProfileStore.hasPhone }
    internal var loggedIn: () -> Boolean = { ProfileStore.isLoggedIn }
    internal var askBind: suspend () -> Boolean = { awaitSheet() }
    internal var onPhoneRequired: () -> Unit = { ProfileStore.notePhoneRequired() }

    /**
     * Opens the bind sheet without waiting on it. Unlike [guarded] no operation
     * is suspended behind it, so nothing is retried after binding.
     */
    fun openSheet() {
        // An open request is never replaced, which would leave its waiters suspended forever.
        if (pending == null) pending = Request()
    }

    /** Called by the host once the sheet has been dismissed one way or another. */
    fun resolve(bound: Boolean) {
        val current = pending ?: return
        // Cleared before completing, so resumed callers that hit another rejection open a fresh
        // sheet instead of awaiting a completed one.
        pending = null
        current.answer.complete(bound)
    }

    /**
     * Asks for a phone up front when logged in without a known bound phone, or
     * after a reject carrying code=phone_required. On bind, retry exactly once.
     * On dismissal, throw [BindDismissed].
     */
    suspend fun <T> guarded(
        precheck: Boolean = true,
        block: suspend () -> T,
    ): T {
        val precheckBlocked = precheckOrThrow(precheck)
        return try {
            block()
        } catch (e: HttpException) {
            // Once the precheck has shown the sheet, a later 403 is rethrown rather than asking
            // again, so one call never shows the sheet twice.
            if (precheckBlocked) throw e
            if (!isPhoneRequired(e.code(), e.response()?.errorBody())) throw e
            bindOrThrow()
            // The retry is not guarded, so a second rejection propagates to the caller.
            block()
        }
    }

    /**
     * Same rule for operations that return [Response] instead of throwing on
     * non-2xx. A response that is not a phone rejection is handed back as is.
     */
    suspend fun <T> guardedResponse(
        precheck: Boolean = true,
        block: suspend () -> Response<T>,
    ): Response<T> {
        val precheckBlocked = precheckOrThrow(precheck)
        val response = block()
        if (
            precheckBlocked ||
            response.isSuccessful ||
            !isPhoneRequired(response.code(), response.errorBody())
        ) {
            return response
        }
        bindOrThrow()
        return block()
    }

    private suspend fun precheckOrThrow(precheck: Boolean): Boolean {
        // Only a known `false` asks up front; null (phone status not yet known) lets the call go
        // out and relies on the server's 403 instead.
        if (!precheck || !loggedIn() || hasPhone() != false) return false
        if (!askBind()) throw BindDismissed()
        return true
    }

    private suspend fun bindOrThrow() {
        // Recorded only after a server rejection, not on the precheck path.
        onPhoneRequired()
        if (!askBind()) throw BindDismissed()
    }

    /** Raised when the user backs out of the bind sheet. */
    class BindDismissed : Exception(MESSAGE)

    /** True when a 403 body carries the [REQUIRED_CODE] envelope. */
    internal fun isPhoneRequired(status: Int, body: ResponseBody?): Boolean {
        if (status != 403 || body == null) return false
        // Peek so the body stays readable for the caller.
        val payload = runCatching { body.source().peek().readUtf8() }.getOrNull() ?: return false
        return envelopeCode(payload) == REQUIRED_CODE
    }

    private fun envelopeCode(raw: String): String? =
        runCatching {
            // Malformed JSON, a non-object body or a missing or non-string `code` all yield null,
            // so the call is treated as an ordinary failure.
            val element = json.parseToJsonElement(raw)
            ((element as? JsonObject)?.get("code") as? JsonPrimitive)?.contentOrNull
        }.getOrNull()

    private suspend fun awaitSheet(): Boolean =
        withContext(Dispatchers.Main.immediate) {
            // Reusing an open request lets concurrent callers share one sheet and one answer.
            // Main.immediate keeps writes to the Compose state on the main thread.
            val current = pending ?: Request().also { pending = it }
            current.answer.await()
        }

    /** One in-flight "please bind a phone" request. [answer] completes with true
     * when the caller is bound by the time the sheet closes. */
    class Request {
        internal val answer = CompletableDeferred<Boolean>()
    }
}
