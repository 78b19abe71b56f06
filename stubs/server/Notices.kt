/*
 * Stand-in for the GalneVia backend's notification centre (v1/notifications*, v1/me/notification-prefs):
 * notices are made by the calls that cause them (a comment on your route, a rally handed to you…),
 * unless the recipient turned that kind off, and are listed, read and deleted.
 */
package stubs.server

class Notice(
    val id: String, val userId: String, val type: String, val text: String,
    val routeId: String? = null, val rideId: String? = null, val clubId: String? = null,
) {
    val createdAt = now()
    var read = false
}

/** Which preference a notice type falls under. */
private fun prefOf(type: String) = when {
    type.startsWith("rally_") -> "rally"
    type == "moderation" || type == "first_ride_revoked" -> "account"
    else -> "social"
}

/** Tells [to] (not when [to] is the actor [from] or blocked them). */
fun notify(to: String?, from: User?, type: String, text: String, routeId: String? = null, rideId: String? = null, clubId: String? = null) {
    val u = Db.user(to) ?: return
    if (from != null && (from.id == u.id || from.id in u.blocked)) return
    if (u.notificationPrefs?.bool(prefOf(type)) == false) return
    Db.notifications += Notice("n" + Db.nextId(), u.id, type, text, routeId, rideId, clubId)
}

fun Router.noticeCalls() {
    get("v1/notifications") { r ->
        val mine = Db.notifications.filter { it.userId == r.user.id }.sortedByDescending { it.id.drop(1).toLong() }
        j(
            "items" to mine.map {
                j("id" to it.id, "recipient" to r.user.nickname, "type" to it.type, "text" to it.text, "routeId" to it.routeId,
                    "rideId" to it.rideId, "isRead" to it.read, "createdAt" to it.createdAt, "clubId" to it.clubId)
            },
            "unread" to mine.count { !it.read },
        )
    }
    post("v1/notifications/read") { r -> Db.notifications.filter { it.userId == r.user.id }.forEach { it.read = true }; OK }
    delete("v1/notifications/{id}") { r ->
        if (!Db.notifications.removeIf { it.id == r.p("id") && it.userId == r.user.id }) throw notFound("消息")
        OK
    }
    get("v1/me/notification-prefs") { r -> prefs(r.user) }
    patch("v1/me/notification-prefs") { r ->
        val old = prefs(r.user)
        r.user.notificationPrefs = j(*listOf("social", "rally", "account").map { k -> k to (r.b(k) ?: old.bool(k)) }.toTypedArray())
        prefs(r.user)
    }
}

private fun prefs(u: User) = j(
    "social" to (u.notificationPrefs?.bool("social") ?: true),
    "rally" to (u.notificationPrefs?.bool("rally") ?: true),
    "account" to (u.notificationPrefs?.bool("account") ?: true),
)
