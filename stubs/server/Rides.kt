/*
 * Stand-in for the GalneVia backend's group rides (v1/rides*, the 约伴 square): a ride created is
 * listed and shown, gathers interest and comments, gets its route and coordinates, and is deleted
 * by its initiator. Its live rally is in Rally.kt.
 */
package stubs.server

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

class Ride(val id: String, var initiatorId: String, var title: String) {
    var initiatorNickname = ""
    var meetPoint = ""
    var meetLat: Double? = null
    var meetLon: Double? = null
    var endPoint = ""
    var endLat: Double? = null
    var endLon: Double? = null
    var meetTime: String? = null
    var capacity = 0
    var routeId: String? = null
    var note: String? = null
    val createdAt = now()
    val interested = linkedMapOf<String, String>() // user id -> nickname
    val commentIds = mutableListOf<Long>()
    var rally: Rally? = null
    var interestInviteSent = 0

    fun meetInstant(): Instant? = meetTime?.let { t ->
        runCatching { Instant.parse(t) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(t).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(t.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
    }
    /** Over: its rally closed, or a day past the meet time. */
    val isOver: Boolean get() = rally?.closedAt != null ||
        meetInstant()?.let { it.plusSeconds(86_400) < Instant.now() } == true
}

object RideStore {
    fun get(id: String): Ride = Db.rides[id] ?: throw notFound("约伴")

    fun json(d: Ride, viewer: User?): JsonObject {
        val u = Db.user(d.initiatorId)
        val lv = Levels.of(u?.totalDistanceM ?: 0)
        val ry = d.rally
        val mine = viewer?.id == d.initiatorId
        return j(
            "id" to d.id, "title" to d.title, "initiatorNickname" to (u?.nickname ?: d.initiatorNickname),
            "initiatorAvatarUrl" to u?.avatar?.url, "initiatorUserId" to d.initiatorId, "initiatorLevel" to lv.first,
            "initiatorLevelTitle" to lv.second, "initiatorIsMember" to (u?.isMember() == true), "initiatorGender" to (u?.gender ?: "unspecified"),
            "meetPoint" to d.meetPoint, "meetLat" to d.meetLat, "meetLon" to d.meetLon, "endPoint" to d.endPoint,
            "endLat" to d.endLat, "endLon" to d.endLon, "meetTime" to d.meetTime, "capacity" to d.capacity,
            "routeId" to d.routeId, "routeTitle" to d.routeId?.let { Db.routes[it]?.title }, "note" to d.note,
            "interestedCount" to d.interested.size, "myInterested" to (viewer != null && viewer.id in d.interested),
            "isMine" to mine, "isOver" to d.isOver,
            "rallyActive" to (ry != null && ry.closedAt == null),
            "rallyCanOpen" to (mine && ry == null),
            "myRallyMember" to (viewer != null && ry?.members?.containsKey(viewer.id) == true),
            "interestInvitePending" to if (mine) d.interested.keys.count { ry?.members?.containsKey(it) != true } else null,
            "interestInviteSent" to if (mine) d.interestInviteSent else null,
            "rallyFull" to (ry != null && d.capacity > 0 && ry.members.size >= d.capacity),
            "rallyOnTheRoad" to (ry?.departedAt != null && ry.closedAt == null),
            "rallyEnded" to (ry?.closedAt != null),
            "commentCount" to d.commentIds.count { Db.comments.containsKey(it) },
        )
    }
}

fun Router.rideCalls() {
    get("v1/rides", Auth.OPTIONAL) { r ->
        val viewer = r.userOrNull
        val list = Db.rides.values.filter { viewer == null || it.initiatorId !in viewer.blocked }
            .sortedWith(compareBy<Ride> { it.isOver }.thenByDescending { it.createdAt })
        j("items" to list.take((r.qi("limit") ?: 50).coerceIn(1, 200)).map { RideStore.json(it, viewer) })
    }

    post("v1/rides") { r ->
        val u = r.user
        val title = r.need("title").trim()
        var id: String
        do id = Db.code(8) while (Db.rides.containsKey(id))
        val d = Ride(id, u.id, title)
        d.initiatorNickname = r.s("initiatorNickname")?.takeIf { it.isNotBlank() } ?: u.nickname
        d.meetPoint = r.need("meetPoint")
        d.meetLat = r.d("meetLat"); d.meetLon = r.d("meetLon")
        d.endPoint = r.s("endPoint").orEmpty(); d.endLat = r.d("endLat"); d.endLon = r.d("endLon")
        d.meetTime = r.s("meetTime"); d.capacity = (r.i("capacity") ?: 0).coerceAtLeast(0)
        d.routeId = r.s("routeId")?.also { RouteStore.get(it, u) }
        d.note = r.s("note")
        Db.rides[id] = d
        RideStore.json(d, u)
    }

    get("v1/rides/{id}", Auth.OPTIONAL) { r -> RideStore.json(RideStore.get(r.p("id")), r.userOrNull) }

    delete("v1/rides/{id}") { r ->
        val d = RideStore.get(r.p("id"))
        if (d.initiatorId != r.user.id) throw forbidden("只有发起人可以删除")
        Db.rides.remove(d.id)
        OK
    }

    patch("v1/rides/{id}") { r ->
        val d = RideStore.get(r.p("id"))
        if (d.initiatorId != r.user.id) throw forbidden("只有发起人可以修改")
        val coords = listOf("meetLat", "meetLon", "endLat", "endLon").any { r.json.containsKey(it) }
        if (!coords) {
            // The route link: a routeId sets it, an empty body clears it.
            d.routeId = r.s("routeId")?.takeIf { it.isNotEmpty() }?.also { RouteStore.get(it, r.user) }
            return@patch RideStore.json(d, r.user)
        }
        // Coordinates only fill what the ride lacks.
        val meetFill = d.meetLat == null && r.d("meetLat") != null && r.d("meetLon") != null
        val endFill = d.endLat == null && r.d("endLat") != null && r.d("endLon") != null
        if (meetFill) { d.meetLat = r.d("meetLat"); d.meetLon = r.d("meetLon") }
        if (endFill) { d.endLat = r.d("endLat"); d.endLon = r.d("endLon") }
        j("ok" to true, "meetFilled" to meetFill, "endFilled" to endFill)
    }

    post("v1/rides/{id}/interest") { r ->
        val d = RideStore.get(r.p("id"))
        val u = r.user
        if (u.id in d.interested) d.interested.remove(u.id) else {
            d.interested[u.id] = u.nickname
            notify(d.initiatorId, u, "ride_interest", "${u.nickname} 对你的约伴《${d.title}》感兴趣", rideId = d.id)
        }
        j("interestedCount" to d.interested.size, "myInterested" to (u.id in d.interested))
    }

    post("v1/rides/{id}/comments") { r ->
        val d = RideStore.get(r.p("id"))
        needPhone(r.user)
        addComment(d.commentIds, r.user, r.s("text")).also {
            notify(d.initiatorId, r.user, "comment", "${r.user.nickname} 评论了你的约伴《${d.title}》", rideId = d.id)
        }
    }
    get("v1/rides/{id}/comments", Auth.OPTIONAL) { r -> commentsJson(RideStore.get(r.p("id")).commentIds, r.userOrNull) }

    post("v1/rides/{id}/report") { r -> RideStore.get(r.p("id")); report("ride", r.p("id"), r) }
}
