package cn.galnevia.app.ui.common

/**
 * Structured API failure as produced by [apiFailure]: HTTP [status] (null when
 * there was no response), a user-facing [message], boolean [flags] from the
 * error body, the server's Retry-After and machine [code].
 */
data class ApiFailure(
    val status: Int?,
    val message: String,
    val flags: Map<String, Boolean>,
    val retryAfterS: Int? = null,
    val code: String = "",
    /** Classification derived from [status] and [code] unless given explicitly. */
    val kind: ErrorKind = classifyFailure(status, code),
    /** The raw error body, when one was read. */
    val raw: String? = null,
)
