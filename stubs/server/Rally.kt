/*
 * Stand-in for the GalneVia backend's live rally of a group ride (v1/rides/{id}/rally/…,
 * v1/rally/…, v1/me/rally/sharing): opened by the initiator with a code, resolved by code, joined,
 * pinged with positions, snapshotted, departed, handed over, and closed; the voice token of the
 * team intercom (unlocked only when the leader is a paying member).
 */
package stubs.server

import java.security.MessageDigest
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

class RallyMemberRec(val userId: String, var role: String) {
    var sharing = false
    var everShared = false
    var precision = "full"
    var coarse = false
    var lat: Double? = null
    var lon: Double? = null
    var speedKmh: Double? = null
    var headingDeg: Double? = null
    var accuracyM: Double? = null
    var batteryPct: Int? = null
    var lastPing = 0L
    var lastSession: String? = null
    var arrivedAtMeet = false
    var arrived = false
    var needsHelp = false
    /** gathering (before departure, or not yet known to ride with the team), riding (departed with the team) or detached (rides on alone). */
    var rideState = "gathering"
    var departChoiceMade = false
}

class Rally(var code: String) {
    val openedAt = now()
    val members = linkedMapOf<String, RallyMemberRec>()
    var departedAt: String? = null
    var closedAt: String? = null
    var finalEnd: Pair<Double, Double>? = null
    var finalEndAt: String? = null
    var finalEndChangesLeft = 3
    var transferTo: String? = null
    var transferExpires: Instant? = null
    var watchOpen = false
    val leaderId: String get() = members.values.first { it.role == "initiator" }.userId
}

object RallyRules {
    const val MEET_RADIUS_M = 300
    const val DECIDE_S = 600L
    const val CONSENT_VERSION = "2024-06"
    const val CONSENT_TEXT = "开启位置共享后,本次集结的队友可以在地图上看到你的实时位置、速度和电量,直到集结结束或你停止共享。" +
        "可选择只共享大致位置。集结结束后,服务端不再保留你的轨迹点。"
    val consentSha: String = MessageDigest.getInstance("SHA-256").digest(CONSENT_TEXT.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /** The app's code alphabet (ui/rally/RallyCodeText.ALPHABET): A-Z without I/O, digits 2-9. */
    const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun newCode(): String {
        var c: String
        do c = Db.pick(CODE_ALPHABET, 6) while (Db.rides.values.any { it.rally?.code == c && it.rally?.closedAt == null })
        return c
    }

    /** The live rally: 409 before it is opened, 410 once it ended (the app reads 410 as ended). */
    fun open(d: Ride): Rally {
        val ry = d.rally ?: throw ApiError(409, "not_opened", "集结还没开启")
        if (ry.closedAt != null) throw ApiError(410, "rally_ended", "集结已结束")
        return ry
    }

    /** The caller's member entry; 404 for a non-member, which the app reads as "not in this team". */
    fun member(d: Ride, u: User): RallyMemberRec =
        open(d).members[u.id] ?: throw notInTeam()

    fun notInTeam() = ApiError(404, "not_in_team", "你不在这支队伍里")

    fun leader(d: Ride, u: User): Rally {
        val ry = open(d)
        if (ry.leaderId != u.id) throw forbidden("只有队长可以这样做", "not_leader")
        return ry
    }

    /** Progress along the linked route: km at the nearest route point. */
    private fun progressKm(route: Route?, lat: Double, lon: Double): Double? {
        val pts = route?.points?.takeIf { it.size >= 2 } ?: return null
        var acc = 0.0; var best = Double.MAX_VALUE; var at = 0.0
        pts.forEachIndexed { i, p ->
            if (i > 0) acc += haversine(pts[i - 1].first, pts[i - 1].second, p.first, p.second)
            val dd = haversine(lat, lon, p.first, p.second)
            if (dd < best) { best = dd; at = acc }
        }
        return at / 1000
    }

    private fun offRoute(route: Route?, lat: Double, lon: Double): Boolean {
        val pts = route?.points?.takeIf { it.size >= 2 } ?: return false
        return thin(pts, 400).minOf { haversine(lat, lon, it.first, it.second) } > 500
    }

    private fun state(m: RallyMemberRec, route: Route?, agoSec: Int?): String = when {
        m.arrived -> "arrived"
        !m.sharing -> if (m.everShared) "stopped_sharing" else "not_sharing"
        agoSec == null -> "riding"
        agoSec > 600 -> "lost"
        agoSec > 90 -> "offline"
        m.lat != null && offRoute(route, m.lat!!, m.lon!!) -> "off_route"
        (m.speedKmh ?: 0.0) < 3 -> "stopped"
        else -> "riding"
    }

    fun snapshot(d: Ride, viewer: User): JsonObject {
        val ry = d.rally
        if (ry == null) return j("rallyState" to "not_opened", "canOpen" to (viewer.id == d.initiatorId),
            "meetPoint" to d.meetPoint, "meetLat" to d.meetLat, "meetLon" to d.meetLon, "meetTime" to d.meetTime)
        val now = System.currentTimeMillis()
        val route = d.routeId?.let { Db.routes[it] }
        val mine = ry.members[viewer.id]
        val isLeader = ry.leaderId == viewer.id
        expireTransfer(ry)
        // Departed members who were not at the meet point ride alone once their choice time ends.
        ry.departedAt?.let { dep ->
            if (Instant.parse(dep).plusSeconds(DECIDE_S) < Instant.now()) ry.members.values
                .filter { !it.arrivedAtMeet && !it.departChoiceMade }.forEach { it.rideState = "detached"; it.departChoiceMade = true }
        }
        val progress = ry.members.mapValues { (_, m) -> m.lat?.let { progressKm(route, it, m.lon!!) } }
        val front = progress.values.filterNotNull().maxOrNull()
        val members = ry.members.values.map { m ->
            val u = Db.user(m.userId)
            val ago = if (m.lastPing > 0) ((now - m.lastPing) / 1000).toInt() else null
            val show = m.sharing && m.lat != null
            val lat = if (show && m.coarse) (m.lat!! * 100).roundToInt() / 100.0 else m.lat
            val lon = if (show && m.coarse) (m.lon!! * 100).roundToInt() / 100.0 else m.lon
            val behindKm = progress[m.userId]?.let { p -> front?.let { ((it - p) * 10).roundToInt() / 10.0 } }
            val lv = Levels.of(u?.totalDistanceM ?: 0)
            j(
                "userId" to m.userId, "nickname" to (u?.nickname ?: ""), "avatarUrl" to u?.avatar?.url, "level" to lv.first,
                "levelTitle" to lv.second, "isMember" to (u?.isMember() == true), "role" to m.role,
                "state" to state(m, route, ago), "rideState" to m.rideState, "arrivedAtMeet" to m.arrivedAtMeet,
                "sharing" to m.sharing, "coarse" to m.coarse, "needsHelp" to m.needsHelp, "updatedAgoSec" to ago,
                "batteryPct" to m.batteryPct.takeIf { show }, "lat" to lat.takeIf { show }, "lon" to lon.takeIf { show },
                "speedKmh" to m.speedKmh.takeIf { show }, "headingDeg" to m.headingDeg.takeIf { show },
                "accuracyM" to m.accuracyM.takeIf { show }, "progressKm" to progress[m.userId].takeIf { show },
                "distToMeetKm" to if (show && d.meetLat != null && d.meetLon != null)
                    (haversine(m.lat!!, m.lon!!, d.meetLat!!, d.meetLon!!) / 100).roundToInt() / 10.0 else null,
                "behindKm" to behindKm.takeIf { show }, "behindMin" to behindKm?.let { (it / 40.0 * 600).roundToInt() / 10.0 }.takeIf { show },
                "behind" to behindKm?.let { it > 2.0 }.takeIf { show },
            )
        }
        val sharingPts = ry.members.values.filter { it.sharing && it.lat != null }
        val gap = sharingPts.flatMap { a -> sharingPts.map { b -> haversine(a.lat!!, a.lon!!, b.lat!!, b.lon!!) } }.maxOrNull() ?: 0.0
        val atMeet = mine?.lat != null && d.meetLat != null && d.meetLon != null &&
            haversine(mine.lat!!, mine.lon!!, d.meetLat!!, d.meetLon!!) <= MEET_RADIUS_M
        val leader = Db.user(ry.leaderId)
        return j(
            "rallyState" to if (ry.closedAt != null) "ended" else "riding",
            "nextPollSec" to if (ry.departedAt != null) 10 else 15,
            "progressAvailable" to (route != null && route.points.size >= 2), "routeId" to d.routeId,
            "routeDistanceKm" to route?.let { (it.distanceM / 100.0).roundToInt() / 10.0 },
            "meetPoint" to d.meetPoint, "meetLat" to d.meetLat, "meetLon" to d.meetLon, "endPoint" to d.endPoint,
            "endLat" to d.endLat, "endLon" to d.endLon, "meetTime" to d.meetTime,
            "deadline" to d.meetInstant()?.plusSeconds(1800)?.toString(),
            "arrivedCount" to ry.members.values.count { it.arrived },
            "teamSplit" to (gap > 5000), "splitGapKm" to if (gap > 5000) (gap / 100).roundToInt() / 10.0 else null,
            "members" to members, "rallyCode" to ry.code.takeIf { mine != null && ry.closedAt == null },
            "watchOpen" to ry.watchOpen, "watchVisible" to (mine != null), "canOpen" to false,
            "departedAt" to ry.departedAt, "myRideState" to (mine?.rideState ?: "gathering"),
            "canDepart" to (isLeader && ry.departedAt == null && ry.closedAt == null),
            "atMeetPoint" to atMeet, "arrivedAtMeet" to (mine?.arrivedAtMeet == true),
            "meetArrivedCount" to ry.members.values.count { it.arrivedAtMeet },
            "needsDepartChoice" to (ry.departedAt != null && mine != null && !mine.arrivedAtMeet && !mine.departChoiceMade),
            "decideDeadline" to ry.departedAt?.let { Instant.parse(it).plusSeconds(DECIDE_S).toString() },
            "meetRadiusM" to MEET_RADIUS_M,
            "finalEndLat" to ry.finalEnd?.first, "finalEndLon" to ry.finalEnd?.second, "finalEndAt" to ry.finalEndAt,
            "finalEndChangesLeft" to ry.finalEndChangesLeft,
            "canSetFinalEnd" to (isLeader && ry.closedAt == null && ry.finalEndChangesLeft > 0),
            "transferToUserId" to ry.transferTo, "transferToNickname" to Db.user(ry.transferTo)?.nickname,
            "transferExpiresAt" to ry.transferExpires?.toString(),
            "needsTransferDecision" to (ry.transferTo == viewer.id),
            "canTransfer" to (isLeader && ry.members.size > 1 && ry.closedAt == null),
            "myVisibilityNote" to when {
                mine == null -> null
                !mine.sharing -> "你没有共享位置,队友看不到你"
                mine.coarse -> "队友只能看到你的大致位置"
                else -> null
            },
            "voiceUnlocked" to (leader?.isMember() == true),
        )
    }

    fun expireTransfer(ry: Rally) {
        if (ry.transferExpires?.let { it < Instant.now() } == true) { ry.transferTo = null; ry.transferExpires = null }
    }

    /** Tells every member but [from]. */
    fun tellTeam(d: Ride, from: User?, type: String, text: String) =
        d.rally?.members?.keys?.forEach { notify(it, from, type, text, rideId = d.id) }
}

fun Router.rallyCalls() {
    post("v1/rides/{id}/rally/open") { r ->
        val d = RideStore.get(r.p("id"))
        if (d.initiatorId != r.user.id) throw forbidden("只有发起人可以开启集结")
        val ry = d.rally?.takeIf { it.closedAt == null }
            ?: Rally(RallyRules.newCode()).also { it.members[r.user.id] = RallyMemberRec(r.user.id, "initiator"); d.rally = it }
        j("code" to ry.code)
    }

    post("v1/rides/{id}/rally/code/reset") { r ->
        val ry = RallyRules.leader(RideStore.get(r.p("id")), r.user)
        ry.code = RallyRules.newCode()
        j("code" to ry.code)
    }

    post("v1/rally/resolve") { r ->
        val code = r.need("code").trim()
        val d = Db.rides.values.firstOrNull { it.rally?.code == code && it.rally?.closedAt == null }
            ?: throw ApiError(404, "code_not_found", "口令不对或集结已结束")
        j("rideId" to d.id, "title" to d.title, "meetPoint" to d.meetPoint, "meetTime" to d.meetTime)
    }

    get("v1/rally/consent-text", Auth.NONE) { _ ->
        j("version" to RallyRules.CONSENT_VERSION, "text" to RallyRules.CONSENT_TEXT, "sha256" to RallyRules.consentSha)
    }

    post("v1/rides/{id}/rally/join") { r ->
        val d = RideStore.get(r.p("id"))
        val u = r.user
        needPhone(u)
        val ry = d.rally?.takeIf { it.closedAt == null } ?: throw ApiError(410, "rally_ended", "集结已结束")
        if (ry.code != r.need("code").trim()) throw ApiError(403, "code_mismatch", "口令不对")
        if (u.id !in ry.members) {
            if (d.capacity > 0 && ry.members.size >= d.capacity) throw ApiError(409, "rally_full", "队伍已满")
            ry.members[u.id] = RallyMemberRec(u.id, "member")
            notify(ry.leaderId, u, "rally_join", "${u.nickname} 加入了《${d.title}》的集结", rideId = d.id)
        }
        j("rideId" to d.id, "title" to d.title, "role" to ry.members[u.id]!!.role)
    }

    post("v1/rides/{id}/rally/leave") { r ->
        val d = RideStore.get(r.p("id"))
        val m = RallyRules.member(d, r.user)
        if (m.role == "initiator" && d.rally!!.members.size > 1) throw ApiError(409, "leader_must_transfer", "请先把队长移交给队友")
        d.rally!!.members.remove(r.user.id)
        if (d.rally!!.transferTo == r.user.id) d.rally!!.transferTo = null
        j("ok" to true)
    }

    get("v1/rides/{id}/rally") { r ->
        val d = RideStore.get(r.p("id"))
        if (d.rally != null && r.user.id !in d.rally!!.members && d.initiatorId != r.user.id)
            throw RallyRules.notInTeam()
        RallyRules.snapshot(d, r.user)
    }

    post("v1/rides/{id}/rally/ping") { r ->
        val d = RideStore.get(r.p("id"))
        val m = RallyRules.member(d, r.user)
        // The app reads 412 as "sharing stopped here, turn it on again".
        if (!m.sharing) throw ApiError(412, "sharing_off", "你的位置共享已停止,需要重新开启一次")
        val lat = r.d("lat") ?: throw ApiError(400, "bad_request", "缺少 lat"); val lon = r.d("lon") ?: throw ApiError(400, "bad_request", "缺少 lon")
        m.lat = lat; m.lon = lon; m.speedKmh = r.d("speedKmh"); m.headingDeg = r.d("headingDeg"); m.accuracyM = r.d("accuracyM")
        m.coarse = r.b("coarse") == true || m.precision == "coarse"; m.batteryPct = r.i("batteryPct")
        m.lastPing = System.currentTimeMillis(); m.lastSession = r.session?.token
        val ry = d.rally!!
        val end = ry.finalEnd ?: d.endLat?.let { a -> d.endLon?.let { a to it } }
        if (ry.departedAt != null && end != null && haversine(lat, lon, end.first, end.second) <= RallyRules.MEET_RADIUS_M) m.arrived = true
        RallyRules.snapshot(d, r.user)
    }

    post("v1/rides/{id}/rally/follow") { r ->
        val m = RallyRules.member(RideStore.get(r.p("id")), r.user)
        m.rideState = "gathering"; m.departChoiceMade = true
        j("ok" to true, "rideState" to m.rideState)
    }

    post("v1/rides/{id}/rally/depart") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = RallyRules.leader(d, r.user)
        val already = ry.departedAt != null
        if (!already) {
            ry.departedAt = now()
            // Those at the meet point and the leader ride with the team from now on.
            ry.members.values.filter { it.arrivedAtMeet || it.userId == ry.leaderId }.forEach { it.departChoiceMade = true; it.rideState = "riding" }
            RallyRules.tellTeam(d, r.user, "rally_departed", "《${d.title}》出发了,点开进入导航")
        }
        j(
            "ok" to true, "departedAt" to ry.departedAt, "alreadyDeparted" to already,
            "ridingCount" to ry.members.values.count { it.arrivedAtMeet }, "pendingCount" to ry.members.values.count { !it.arrivedAtMeet },
            "unsharedCount" to ry.members.values.count { !it.sharing },
        )
    }

    // Confirms arrival at the meet point; 409 while the last ping is outside its radius.
    post("v1/rides/{id}/rally/arrive") { r ->
        val d = RideStore.get(r.p("id"))
        val m = RallyRules.member(d, r.user)
        val near = m.lat != null && d.meetLat != null && d.meetLon != null &&
            haversine(m.lat!!, m.lon!!, d.meetLat!!, d.meetLon!!) <= RallyRules.MEET_RADIUS_M
        if (!near) throw ApiError(409, "not_at_meet_point", "这一刻的位置不在集合点范围内,靠近一点再试。")
        m.arrivedAtMeet = true
        j("ok" to true)
    }

    post("v1/rides/{id}/rally/help") { r ->
        val d = RideStore.get(r.p("id"))
        val m = RallyRules.member(d, r.user)
        if (!m.sharing) throw ApiError(412, "sharing_off", "需要先开启位置共享,队友才能知道你在哪。")
        m.needsHelp = true
        RallyRules.tellTeam(d, r.user, "rally_help", "${r.user.nickname} 在《${d.title}》里发出了求助")
        j("ok" to true)
    }

    post("v1/rides/{id}/rally/transfer") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = RallyRules.leader(d, r.user)
        RallyRules.expireTransfer(ry)
        val to = r.need("toUserId")
        if (to !in ry.members || to == r.user.id) throw ApiError(400, "not_in_team", "只能移交给队里的队友")
        val again = ry.transferTo == to
        if (!again) {
            ry.transferTo = to; ry.transferExpires = Instant.now().plusSeconds(300)
            notify(to, r.user, "rally_transfer", "${r.user.nickname} 想把《${d.title}》的队长交给你", rideId = d.id)
        }
        j("ok" to true, "toUserId" to to, "toNickname" to Db.user(to)?.nickname, "expiresAt" to ry.transferExpires.toString(), "alreadyPending" to again)
    }

    post("v1/rides/{id}/rally/transfer/accept") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = RallyRules.open(d)
        RallyRules.expireTransfer(ry)
        if (ry.transferTo != r.user.id) throw ApiError(409, "transfer_expired", "移交已失效")
        val old = ry.members[ry.leaderId]!!
        old.role = "member"; ry.members[r.user.id]!!.role = "initiator"
        ry.transferTo = null; ry.transferExpires = null
        notify(old.userId, r.user, "rally_transfer", "${r.user.nickname} 接任了《${d.title}》的队长", rideId = d.id)
        j("ok" to true, "role" to "initiator", "initiatorNickname" to r.user.nickname)
    }

    post("v1/rides/{id}/rally/transfer/decline") { r ->
        val ry = RallyRules.open(RideStore.get(r.p("id")))
        if (ry.transferTo == r.user.id) { ry.transferTo = null; ry.transferExpires = null }
        j("ok" to true)
    }

    post("v1/rides/{id}/rally/kick") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = RallyRules.leader(d, r.user)
        val who = r.need("userId")
        if (who == r.user.id || ry.members.remove(who) == null) throw ApiError(400, "not_in_team", "这位骑手不在队里")
        if (ry.transferTo == who) ry.transferTo = null
        notify(who, r.user, "rally_removed", "你已被移出《${d.title}》的集结", rideId = d.id)
        j("ok" to true)
    }

    post("v1/rides/{id}/rally/share") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = d.rally
        val m = ry?.members?.get(r.user.id)
        val on = r.b("on") == true
        // Turning off is always accepted (also after the rally ended or the member left).
        if (!on) { m?.sharing = false; return@post j("ok" to true) }
        if (ry == null || m == null) throw RallyRules.notInTeam()
        if (ry.closedAt != null) throw ApiError(410, "rally_ended", "集结已结束")
        // One rally shared at a time: the app reads 409 as sharing with another rally.
        if (Db.rides.values.any { it.id != d.id && it.rally?.closedAt == null && it.rally?.members?.get(r.user.id)?.sharing == true })
            throw ApiError(409, "sharing_elsewhere", "你正在向别的集结共享位置")
        if (r.s("policyVersion") != RallyRules.CONSENT_VERSION || r.s("textSha256") != RallyRules.consentSha)
            throw ApiError(400, "consent_outdated", "位置共享说明已更新,请重新确认")
        if (r.b("ageConfirmed") != true) throw ApiError(400, "age_unconfirmed", "请确认已年满 18 周岁")
        m.sharing = true; m.everShared = true
        m.precision = r.s("precision") ?: "full"; m.coarse = m.precision == "coarse"
        if (r.b("watchOptIn") == true && !ry.watchOpen) {
            ry.watchOpen = true
            RallyRules.tellTeam(d, r.user, "rally_watch_open", "《${d.title}》开启了围观")
        }
        j("ok" to true)
    }

    post("v1/rides/{id}/rally/close") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = RallyRules.leader(d, r.user)
        ry.closedAt = now()
        ry.members.values.forEach { it.sharing = false }
        if (ry.departedAt == null) RallyRules.tellTeam(d, r.user, "rally_called_off",
            "《${d.title}》的集结已结束,本次不会集合出发;要不要继续走由你自己决定,也可以另发一次约伴重新组队")
        else RallyRules.tellTeam(d, r.user, "rally_ended", "《${d.title}》的集结已结束")
        j("ok" to true)
    }

    post("v1/rides/{id}/rally/final-end") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = RallyRules.leader(d, r.user)
        val lat = r.d("lat") ?: throw ApiError(400, "bad_request", "缺少 lat"); val lon = r.d("lon") ?: throw ApiError(400, "bad_request", "缺少 lon")
        val same = ry.finalEnd?.let { haversine(it.first, it.second, lat, lon) < 1 } == true
        if (!same) {
            if (ry.finalEndChangesLeft <= 0) throw ApiError(409, "final_end_locked", "终点已改过多次,不能再改了")
            ry.finalEnd = lat to lon; ry.finalEndAt = now(); ry.finalEndChangesLeft--
            RallyRules.tellTeam(d, r.user, "rally_final_end", "《${d.title}》的队长改了终点")
        }
        j("ok" to true, "finalEndLat" to lat, "finalEndLon" to lon, "finalEndAt" to ry.finalEndAt,
            "finalEndChangesLeft" to ry.finalEndChangesLeft, "unchanged" to same)
    }

    post("v1/rides/{id}/rally/invite-interested") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = RallyRules.leader(d, r.user)
        val to = d.interested.keys.filter { it !in ry.members }
        to.forEach { notify(it, r.user, "rally_invite", "《${d.title}》开始集结了,口令 ${ry.code}", rideId = d.id) }
        d.interestInviteSent += to.size
        j("sent" to to.size)
    }

    post("v1/rides/{id}/rally/voice/token") { r ->
        val d = RideStore.get(r.p("id"))
        val ry = d.rally?.takeIf { it.closedAt == null } ?: throw ApiError(410, "rally_ended", "集结已结束")
        if (r.user.id !in ry.members) throw forbidden("你不在这支队伍里", "not_in_team")
        // Team voice is a member benefit of the leader; billing here never makes anyone paid.
        if (Db.user(ry.leaderId)?.isMember() != true) throw forbidden("发起人是会员时,全队可用对讲", "voice_locked")
        val exp = Instant.now().plusSeconds(600).toString()
        val echo = r.q("echo") == "1"
        j(
            "appId" to "stub-voice", "channel" to "ride-${d.id}", "account" to r.user.id, "token" to Db.token(),
            "expiresAt" to exp, "echoChannel" to if (echo) "echo-${r.user.id}" else null, "echoToken" to if (echo) Db.token() else null,
        )
    }

    get("v1/me/rally/sharing") { r ->
        val d = Db.rides.values.firstOrNull { it.rally?.closedAt == null && it.rally?.members?.get(r.user.id)?.sharing == true }
        if (d == null) j("sharing" to false)
        else j("sharing" to true, "rideId" to d.id, "title" to d.title, "members" to d.rally!!.members.values.map {
            j("nickname" to (Db.user(it.userId)?.nickname ?: ""), "sharing" to it.sharing)
        })
    }
}
