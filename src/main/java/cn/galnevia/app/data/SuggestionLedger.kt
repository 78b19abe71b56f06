package cn.galnevia.app.data

/**
 * Tracks suggestion requests: at most one in the air and only the newest one waiting behind it.
 * An answer is accepted only when it belongs to the most recently wanted token.
 */
class SuggestionLedger {
    // Tokens carry slot + trimmed keyword so the same keyword in different slots stays distinct.
    companion object {
        /**
         * For example, token("end", " 北京 ") gives "end|北京".
         */
        fun token(slot: String, keyword: String): String = "$slot|${keyword.trim()}"
    }

    private var air: String? = null
    private var queued: String? = null
    private var wanted: String? = null
    // The request in the air timed out; a new request may be sent in its place.
    private var abandoned = false

    enum class Send { NOW, COVERED, LATER }

    /** [accept]: the answer belongs to the wanted token; [next]: queued token that is now in the air. */
    class Answer(val accept: Boolean, val next: String?)

    /** Records [token] as wanted and decides whether it is sent now, already covered, or queued. */
    fun want(token: String): Send {
        wanted = token
        /**
         * An abandoned request with the same token is not covered; it is sent again as NOW.
         */
        return if ((air == token) && !abandoned) {
            // Already in the air: nothing to send, drop any waiting token.
            queued = null
            Send.COVERED
        } else if (air == null || abandoned) {
            air = token; abandoned = false; queued = null; Send.NOW
        } else {
            // Latest wins: only the newest token waits.
            queued = token; Send.LATER
        }
    }

    /** An answer arrived for the request in the air; a rejected answer moves the queued token into the air. */
    fun answered(): Answer {
        val responding = air
        air = null; abandoned = false
        // An answer is also accepted when nothing was in the air; after clear, a pending answer is
        // rejected because wanted is null.
        val accept = responding == null || responding == wanted
        // A rejected answer promotes the queued token into the air, so next still needs sending.
        return Answer(accept, if (accept) null else queued?.also { air = it; queued = null })
    }

    fun clear() { wanted = null; queued = null }

    /** The request never went out: free the air. */
    fun sendFailed() { air = null; abandoned = false }

    /** The request in the air timed out: mark it abandoned and drop the waiting token. */
    fun timedOut() { if (air != null) abandoned = true; queued = null }
}
