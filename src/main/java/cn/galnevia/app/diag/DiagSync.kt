package cn.galnevia.app.diag

import kotlin.NoWhenBranchMatchedException

/**
 * Pure classifier for the /sync surface. Some failures here are normal
 * product flows that must not be counted: a disabled remote sync or an
 * outdated consent map to null.
 */
object DiagSync {

    /**
     * Map an HTTP status + typed wire error.code to a reason. Returns null for
     * product-flow non-failures the caller must NOT count.
     */
    fun reason(status: Int, errCode: String?, rules: DiagRules = DiagRules()): DiagReason? {
        // /sync disabled for this device — expected product state, not a cloud failure.
        if (status == 403 && errCode == "sync_disabled") {
            // SYNC_PRODUCT_FLOW_REPORTED turns this product flow into a counted UNKNOWN instead of
            // null.
            return if (rules.broken.contains(DiagBreak.SYNC_PRODUCT_FLOW_REPORTED)) DiagReason.UNKNOWN else null
        }
        // Sync consent outdated — a product flow, not a sync failure.
        if (status == 400 && errCode == "consent_outdated") {
            return if (rules.broken.contains(DiagBreak.SYNC_PRODUCT_FLOW_REPORTED)) DiagReason.UNKNOWN else null
        }
        // Reached only after both product-flow checks, so a 403 or 400 with any other code falls
        // through to UNKNOWN here.
        return when (status) {
            401 -> DiagReason.AUTH
            409 -> DiagReason.CONFLICT
            413 -> DiagReason.TOO_LARGE
            422 -> DiagReason.QUOTA
            429 -> DiagReason.RATE_LIMITED
            408 -> DiagReason.TIMEOUT
            -2 -> DiagReason.DECODE      // JSON encode/decode
            else -> if (status >= 500) DiagReason.SERVER else DiagReason.UNKNOWN
        }
    }

    /**
     * Map a THROWN throwable on the /sync path. Attributes via the shared
     * taxonomy (DiagFailKind), then maps Status-class cases through [reason].
     * ProductFlow and Canceled map to null (not a failure).
     */
    fun thrown(e: Throwable, rules: DiagRules = DiagRules()): DiagReason? {
        // Status cases reach reason() with no error code, so a thrown 403 maps to UNKNOWN, not
        // null; only ProductFlow and Canceled yield null.
        return when (val kind = DiagFailKind.of(e, hadSession = true, rules = rules)) {
            is DiagFailKind.Canceled -> null            // not a failure
            is DiagFailKind.ProductFlow -> null          // not a failure
            is DiagFailKind.SessionLost -> DiagReason.AUTH
            is DiagFailKind.Decode -> DiagReason.DECODE
            is DiagFailKind.Transport -> kind.reason
            is DiagFailKind.Status -> reason(kind.code, null, rules)
            is DiagFailKind.Other -> DiagReason.UNKNOWN
        }
    }
}
