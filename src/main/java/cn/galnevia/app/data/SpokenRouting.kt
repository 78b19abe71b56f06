package cn.galnevia.app.data

/**
 * Decides what to do with a spoken phrase: the same text as the field searches again,
 * text without CJK bypasses the guard, anything else is assigned.
 */
object SpokenRouting {
    /**
     * Equality is checked first, so text equal to current gives SEARCH_SAME even without CJK.
     */
    fun plan(text: String, current: String): SpokenWrite = when {
        text == current -> SpokenWrite.SEARCH_SAME
        !SpokenDestination.hasCjk(text) -> SpokenWrite.BYPASS_GUARD
        else -> SpokenWrite.ASSIGN
    }
}
