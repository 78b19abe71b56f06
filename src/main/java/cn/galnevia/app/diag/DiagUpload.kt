package cn.galnevia.app.diag

import cn.galnevia.app.data.ImagePrepFailure
import cn.galnevia.app.data.ImagePrepResult
import cn.galnevia.app.data.ImageUploadFailure

/**
 * Pure mapping from the image upload seam to the shared [DiagReason].
 * Only the status code of an [ImageUploadFailure] is mapped, and only to a
 * coarse reason.
 */
object DiagUpload {

    /** The coarse reason for an upload failure, or null for a normal flow
     *  (caller must not count it). */
    fun reason(e: Throwable, rules: DiagRules = DiagRules(), errCode: String? = null): DiagReason? {
        // Prefer the status carried by ImageUploadFailure when present.
        if (e is ImageUploadFailure) {
            val s = e.status
            // A status carried on ImageUploadFailure wins over the taxonomy; a null status falls
            // through to it.
            if (s != null) return status(s, rules)
        }
        // Fall back to the shared throwable taxonomy.
        return when (val kind = DiagFailKind.of(e, hadSession = true, rules = rules, errCode = errCode)) {
            is DiagFailKind.Canceled,
            is DiagFailKind.ProductFlow -> null          // not a failure
            is DiagFailKind.SessionLost -> DiagReason.AUTH
            is DiagFailKind.Transport -> kind.reason
            is DiagFailKind.Decode -> DiagReason.DECODE
            is DiagFailKind.Status -> status(kind.code, rules)
            is DiagFailKind.Other -> DiagReason.UNKNOWN
        }
    }

    /**
     * Map the upload status to a reason. 422 (server rejected the image) is
     * REJECTED when healthy and SERVER only under UPLOAD_REJECT_AS_SERVER.
     */
    fun status(s: Int, rules: DiagRules = DiagRules()): DiagReason? = when (s) {
        // Unlike DiagSync, 400 maps to FORMAT and every 403 is a product flow whatever its code;
        // -1, not -2, maps to DECODE.
        413 -> DiagReason.TOO_LARGE                  // body too large
        422 -> if (rules.broken.contains(DiagBreak.UPLOAD_REJECT_AS_SERVER)) DiagReason.SERVER
               else DiagReason.REJECTED             // server refused the image
        400, 415 -> DiagReason.FORMAT               // server says our image is unsupported
        401 -> DiagReason.AUTH                     // session died mid-upload
        // Null means the caller records nothing for this upload attempt.
        403 -> null                                // product flow — NOT a failure
        429 -> DiagReason.RATE_LIMITED
        408 -> DiagReason.TIMEOUT
        -1 -> DiagReason.DECODE
        else -> if (s in 500..599) DiagReason.SERVER else DiagReason.UNKNOWN
    }

    /** Map a local compression/prep failure to a reason: TOO_LARGE stays
     *  TOO_LARGE, every other failure is FORMAT. */
    fun prep(f: ImagePrepFailure): DiagReason =
        if (f == ImagePrepFailure.TOO_LARGE) DiagReason.TOO_LARGE else DiagReason.FORMAT

    /**
     * Map the status of the vehicle-image request through [DiagSync.reason],
     * keeping only reasons the UPLOAD stage accepts (others become UNKNOWN).
     */
    fun vehiclePhoto(status: Int, errCode: String?, rules: DiagRules = DiagRules()): DiagReason? =
        DiagSync.reason(status, errCode, rules)?.let { r ->
            if (DiagStage.UPLOAD.accepts(r)) r else DiagReason.UNKNOWN
        }

    /**
     * Thrown-exception sibling of [vehiclePhoto]: maps via [DiagSync.thrown]
     * with the same UPLOAD-only stage gate.
     */
    fun vehiclePhotoThrown(e: Throwable, rules: DiagRules = DiagRules()): DiagReason? =
        DiagSync.thrown(e, rules)?.let { r ->
            if (DiagStage.UPLOAD.accepts(r)) r else DiagReason.UNKNOWN
        }

    /** Note a prep failure to UPLOAD and pass the result through unchanged. */
    fun notePrep(r: ImagePrepResult): ImagePrepResult {
        // Only Bad results are noted; a good prep notes nothing, since the UPLOAD ok comes from
        // track().
        if (r is ImagePrepResult.Bad) Diag.fail(DiagStage.UPLOAD, prep(r.why))
        return r
    }

    /** Wrap the upload unit and note the outcome to UPLOAD.
     *  Throws⇒fail (when the failure counts), return⇒ok. */
    suspend fun <T> track(body: suspend () -> T): T {
        val v = try {
            body()
        } catch (e: Throwable) {
            // Failures that map to null, such as cancellation or a 403, record nothing but are
            // still rethrown to the caller.
            reason(e)?.let { Diag.fail(DiagStage.UPLOAD, it, rid = DiagRequestID.of(e)) }
            throw e
        }
        // Reached only when body returns, so one attempt never records both a fail and an ok.
        Diag.ok(DiagStage.UPLOAD)
        return v
    }
}
