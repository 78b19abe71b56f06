/*
 * Stand-in for the GalneVia backend's cloud sync (v1/me/sync*).
 */
package stubs.server

object Sync {
    fun clear() {}
    fun dropUser(userId: String) {}
}

fun Router.syncCalls() {}
