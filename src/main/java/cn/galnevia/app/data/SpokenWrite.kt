package cn.galnevia.app.data

/** What to do with a spoken phrase, as decided by [SpokenRouting.plan]. */
enum class SpokenWrite {
    /** The phrase equals the text the field already holds. */
    SEARCH_SAME,

    /** No CJK in the phrase: search it as-is. */
    BYPASS_GUARD,

    /** Assign the spoken phrase to the field. */
    ASSIGN,
}
