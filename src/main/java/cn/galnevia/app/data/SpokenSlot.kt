package cn.galnevia.app.data

/** Which place field a spoken destination may write. */
enum class SpokenSlot {
    START, VIA, END;

    /**
     * Matching is case-sensitive, so "START" or "Via" also map to END.
     */
    companion object {
        // Unknown or missing -> END.
        fun of(raw: String?): SpokenSlot = when (raw) {
            "start" -> START
            "via" -> VIA
            else -> END
        }
    }
}
