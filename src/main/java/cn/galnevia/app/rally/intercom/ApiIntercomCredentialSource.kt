package cn.galnevia.app.rally.intercom

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.GalneViaApi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The live [IntercomCredentialSource]: fetches intercom voice credentials from the
 * rally voice-token endpoint ([IntercomEndpoints]). Parsing of the answer and every
 * failure mapping live in [IntercomTokenResponse]; this class only supplies the
 * Retrofit call, the coroutine scope and the epoch clock.
 *
 * Holds NO credential: the token only ever flows straight into the callback.
 */
class ApiIntercomCredentialSource(
    private val api: () -> GalneViaApi = { Api.service },
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val phoneNowMs: () -> Long = { System.currentTimeMillis() },
) : IntercomCredentialSource {

    override fun fetch(
        rideId: String,
        echo: Boolean,
        callback: (IntercomFetchResult) -> Unit,
    ): IntercomCancellable =
        launchFetch(callback) { fetchNow(rideId, echo) }

    override fun fetchInteractive(
        rideId: String,
        echo: Boolean,
        callback: (IntercomFetchResult) -> Unit,
    ): IntercomCancellable =
        launchFetch(callback) { fetchNow(rideId, echo, interactive = true) }

    /** Runs one token call in [scope]; the returned handle cancels it. */
    private fun launchFetch(
        callback: (IntercomFetchResult) -> Unit,
        run: suspend () -> IntercomFetchResult,
    ): IntercomCancellable {
        // With the default scope the callback runs on the main thread, and the SupervisorJob keeps
        // one failing fetch from cancelling the others.
        val job = scope.launch {
            val result = run()
            ensureActive()               // cancelled while the call ran →
            callback(result)             // no late result into the callback
        }
        return IntercomCancellable { job.cancel() }
    }

    /**
     * Default: a plain token call. Interactive: the call goes through
     * [PhoneGate.guardedResponse]; a dismissed phone bind maps to
     * [IntercomTokenFailure.PhoneRequired].
     */
    suspend fun fetchNow(
        rideId: String,
        echo: Boolean,
        interactive: Boolean = false,
    ): IntercomFetchResult = try {
        val path = IntercomEndpoints.voiceTokenPath(rideId, echo)
        val response = if (interactive) {
            PhoneGate.guardedResponse {
                // api() is called on every fetch, so each call uses the current service.
                api().rallyVoiceToken(path, emptyJsonBody())
            }
        } else {
            api().rallyVoiceToken(path, emptyJsonBody())
        }
        if (response.isSuccessful) {
            IntercomTokenResponse.credentialOf(response.body()?.string(), response.headers()["Date"], phoneNowMs())
        } else {
            // Reading the error body is wrapped in runCatching, so a failed read still maps by
            // status code with a null body.
            IntercomFetchResult.Failed(
                IntercomTokenResponse.failureOf(
                    response.code(),
                    runCatching { response.errorBody()?.string() }.getOrNull(),
                ),
            )
        }
    } catch (e: CancellationException) {
        // This catch must stay ahead of the Exception catch below; otherwise a cancel would come
        // back as a Transient failure instead of ending the coroutine.
        throw e                          // cooperative cancel, never a credential/failure
    } catch (_: PhoneGate.BindDismissed) {
        IntercomFetchResult.Failed(IntercomTokenFailure.PhoneRequired(null))
    } catch (_: IOException) {
        // IOException is caught before Exception so network errors get their own retry message
        // rather than the data-format one.
        IntercomFetchResult.Failed(IntercomTokenFailure.Transient("网络不给力,请检查网络后重试"))
    } catch (_: Exception) {
        IntercomFetchResult.Failed(IntercomTokenFailure.Transient("数据格式不对,请更新野径"))
    }
}
