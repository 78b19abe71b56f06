package cn.galnevia.app.data

/** Accepts route ids of 1 to 64 letters, digits, '_' or '-'; anything else becomes null. */
object RouteRef {
    private val OK = Regex("^[A-Za-z0-9_-]{1,64}$")

    /**
     * An id of 65 characters, or containing a space or slash, returns null.
     */
    fun clean(raw: String?): String? = raw?.takeIf { it.matches(OK) }
}
