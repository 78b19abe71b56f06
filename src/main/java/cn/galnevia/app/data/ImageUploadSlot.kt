package cn.galnevia.app.data

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

/**
 * One selected image: its local preview + prepared JPEG bytes, and an independently
 * uploading-or-done phase. Transitions are Idle→Uploading, Uploading→Done(image),
 * Uploading→Failed, Uploading→Idle on cancellation, and Failed→Uploading via retry.
 */
class ImageUploadSlot(val kind: ImageUploadKind, prepared: PreparedImage) {

    /** Stable identity, unique per slot. */
    val id: Long = nextId++

    /** Local preview of the prepared image. */
    val preview: Bitmap = prepared.preview

    /**
     * Kept so a Failed slot can retry with the same bytes.
     */
    private val jpeg: ByteArray = prepared.jpeg

    sealed interface Phase {
        data object Idle : Phase
        data object Uploading : Phase
        data class Done(val image: UploadedImage) : Phase
        data class Failed(val failure: ImageUploadFailure) : Phase
    }

    /**
     * Compose state, so UI reading phase recomposes on each transition.
     */
    var phase: Phase by mutableStateOf(Phase.Idle); private set

    /** The uploaded image — null while not (yet) uploaded. */
    val uploaded: UploadedImage? get() = (phase as? Phase.Done)?.image
    val isUploading: Boolean get() = phase is Phase.Uploading
    val failure: ImageUploadFailure? get() = (phase as? Phase.Failed)?.failure

    // Single in-flight upload shared by every caller, so a slot never runs two uploads of its
    // bytes concurrently. Cleared in finally.
    private var inflight: CompletableDeferred<UploadedImage?>? = null

    /** Upload (cached after Done; re-entry while uploading joins the in-flight run).
     *  Returns null if the upload failed. */
    suspend fun upload(onNeedLogin: () -> Unit = {}): UploadedImage? {
        uploaded?.let { return it }
        // Joiners get the first run's result, which is null on failure or cancellation.
        // onNeedLogin runs only for the caller that started the run.
        inflight?.let { return it.await() }
        val deferred = CompletableDeferred<UploadedImage?>()
        // Set before the first suspension point, so a later caller joins this run instead of
        // starting a second one.
        inflight = deferred
        phase = Phase.Uploading
        var result: UploadedImage? = null
        try {
            val image = ImageUploadBackend.api.upload(jpeg, kind)
            result = image
            phase = Phase.Done(image)
        } catch (e: CancellationException) {
            phase = Phase.Idle // back to a clean retryable state
            throw e
        } catch (f: ImageUploadFailure) {
            phase = Phase.Failed(f)
            if (f.needLogin) onNeedLogin()
        } catch (e: Exception) {
            // Status -1 falls through to the generic retryable message.
            phase = Phase.Failed(ImageUploadRules.failure(-1, null)) // defensive catch-all
        } finally {
            // clear the gate and release any joiner
            inflight = null
            // Completing in finally releases joiners on every path, including cancellation.
            deferred.complete(result)
        }
        return result
    }

    /** Client-side rejection: puts the slot in the same retryable Failed phase as an upload error. */
    fun reject(text: String) { phase = Phase.Failed(ImageUploadFailure(text, retryable = true)) }

    /** Test seam: force a phase (Done can't be produced without an upload). */
    internal fun debugSet(p: Phase) { phase = p }

    private companion object {
        /**
         * Shared by all slots. Ids start at 1.
         */
        var nextId = 1L
    }
}
