package cn.galnevia.app.data

/**
 * Ownership guard (pure). An item with a stamped owner counts only if it
 * belongs to the current user; a null owner is treated as the current user's own.
 */
object CloudSyncOwner {
    /**
     * A null owner counts as mine, so unstamped items are never filtered out.
     */
    fun mine(owner: String?, me: String): Boolean = owner == null || owner == me

    /** Filter items to those the current user owns. */
    fun <T> filterMine(items: List<T>, me: String, ownerOf: (T) -> String?): List<T> =
        items.filter { mine(ownerOf(it), me) }
}
