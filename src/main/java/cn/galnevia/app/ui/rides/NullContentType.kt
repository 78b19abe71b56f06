package cn.galnevia.app.ui.rides

/** Content type for list items; always null. */
class NullContentType : (Any?) -> Nothing? {
    /**
     * The argument is never read, so any value, including null, is accepted.
     */
    override fun invoke(it: Any?): Nothing? = null
}
