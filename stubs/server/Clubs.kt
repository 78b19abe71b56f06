/*
 * Stand-in for the GalneVia backend's clubs (v1/clubs…, reached through data/ClubHttp): a club
 * created is listed (by city, nearby, keyword, mine), shown, joined or applied to, commented on,
 * reported, and managed by its owner (edit, members, applications, transfer, dissolve).
 */
package stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ClubApp(val id: Long, val userId: String, val message: String) {
    val createdAt = now()
    var status = "pending"
    var reapplyAt: String? = null
}

class Club(val id: String, var ownerId: String, var name: String) {
    val creatorId = ownerId
    var intro = ""
    var cityId = ""
    var badgeUrl: String? = null
    var badgePreset: Int? = null
    var wechatId = ""
    var qrUrl: String? = null
    var qrAt: Instant? = null
    var showWechat = true
    var showQr = true
    var contactScope = "members"
    var joinMode = "open"
    var joinRegion = "any"
    var joinBrands: List<String> = emptyList()
    val members = linkedMapOf<String, String>() // user id -> joined at
    val apps = mutableListOf<ClubApp>()
    val commentIds = mutableListOf<Long>()
    val createdAt = now()
}

/** Replies kept by Idempotency-Key, so a retried write answers as the first did. */
object Idempotency {
    private val seen = hashMapOf<String, JsonElement>()
    fun once(r: Req, scope: String, block: () -> JsonElement): JsonElement {
        val key = r.header("Idempotency-Key")?.takeIf { it.isNotBlank() } ?: return block()
        val k = "${r.user.id}|$scope|$key"
        return seen[k] ?: block().also { seen[k] = it }
    }
}

object ClubStore {
    const val PRESETS = 8
    private val presetColors = listOf(0xE4572E, 0x29335C, 0xF3A712, 0x669BBC, 0x4C956C, 0x8E5572, 0x2D3047, 0xA8C686)

    fun get(id: String): Club = Db.clubs[id] ?: throw notFound("车友会")
    fun owner(id: String, u: User): Club = get(id).also { if (it.ownerId != u.id) throw forbidden("只有会长可以管理车友会") }

    /** A plain one-colour PNG for badge preset [n]. */
    fun presetPng(n: Int): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = Color(presetColors[(n - 1).coerceIn(0, 7)]); g.fillRect(0, 0, 96, 96); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
    fun presetUrl(n: Int) = "${StubServer.baseUrl ?: "/"}static/club-badges/$n.png"

    private fun role(c: Club, u: User?) = when {
        u == null -> "none"
        c.ownerId == u.id -> "owner"
        u.id in c.members -> "member"
        else -> "none"
    }

    fun card(c: Club, u: User?): JsonObject = j(
        "id" to c.id, "name" to c.name, "intro" to c.intro, "badgeUrl" to (c.badgeUrl ?: c.badgePreset?.let { presetUrl(it) }),
        "cityName" to (Regions.byId(c.cityId)?.name ?: ""), "memberCount" to c.members.size,
        "joined" to (u != null && u.id in c.members),
        "lastCommentAt" to c.commentIds.mapNotNull { Db.comments[it] }.maxOfOrNull { it.createdAt },
        "status" to "public", "myRole" to role(c, u), "badgePreset" to c.badgePreset,
    )

    private fun userBits(prefix: String, u: User?) = listOf(
        "${prefix}Name" to (u?.nickname ?: ""), "${prefix}AvatarUrl" to u?.avatar?.url,
    )

    fun detail(c: Club, u: User?): JsonObject {
        val r = role(c, u)
        val creator = Db.user(c.creatorId); val owner = Db.user(c.ownerId)
        val days = c.qrAt?.let { Duration.between(it, Instant.now()).toDays().toInt() }
        val seesContact = r != "none" || c.contactScope == "all"
        val contact = if (!seesContact) null else j(
            "wechatId" to c.wechatId.takeIf { c.showWechat && it.isNotEmpty() },
            "qrUrl" to c.qrUrl.takeIf { c.showQr }, "qrUpdatedAt" to c.qrAt?.toString().takeIf { c.showQr },
            "qrDaysAgo" to days.takeIf { c.showQr }, "qrExpired" to (c.showQr && days != null && days >= 7),
        ).takeIf { it.isNotEmpty() }
        val lv = Levels.of(creator?.totalDistanceM ?: 0)
        val mine = u?.let { me -> c.apps.lastOrNull { it.userId == me.id && it.status != "approved" } }
        val region = Regions.byId(c.cityId)
        return el(
            card(c, u) + mapOf(
                "cityRegionId" to c.cityId, "creatorId" to c.creatorId, "creatorLevel" to lv.first, "creatorLevelTitle" to lv.second,
                "contact" to contact,
                "settings" to if (r == "owner") j(
                    "showWechat" to c.showWechat, "showQr" to c.showQr, "contactScope" to c.contactScope, "wechatId" to c.wechatId,
                    "hasQr" to (c.qrUrl != null), "qrUpdatedAt" to c.qrAt?.toString(), "review" to j("state" to "none"), "qrUrl" to c.qrUrl,
                ) else null,
                "queued" to false, "joinMode" to c.joinMode, "joinRegion" to c.joinRegion,
                "joinRegionName" to when (c.joinRegion) {
                    "city" -> region?.name
                    "province" -> region?.let { Regions.province(it).name }
                    else -> null
                },
                "joinBrands" to c.joinBrands.map { j("id" to it, "name" to it) },
                "myApplication" to mine?.let { j("status" to it.status, "createdAt" to it.createdAt, "reapplyAt" to it.reapplyAt) },
                "pendingApplications" to if (r == "owner") c.apps.count { it.status == "pending" } else 0,
            ) + userBits("creator", creator) + userBits("owner", owner),
        ) as JsonObject
    }

    fun member(c: Club, id: String): JsonObject {
        val u = Db.user(id)
        val lv = Levels.of(u?.totalDistanceM ?: 0)
        return j(
            "userId" to id, "nickname" to (u?.nickname ?: ""), "role" to if (id == c.ownerId) "owner" else "member",
            "level" to lv.first, "levelTitle" to lv.second, "isMember" to (u?.isMember() == true), "avatarUrl" to u?.avatar?.url,
        )
    }

    fun checkText(name: String?, intro: String?) {
        if (name != null && name.trim().length !in 2..20) throw ApiError(400, "bad_text", "名称需 2–20 个字")
        if (intro != null && intro.length > 200) throw ApiError(400, "bad_text", "简介不超过 200 字")
    }

    fun image(r: Req, assetId: String?): UploadedImage? = assetId?.let {
        Uploads.images[it]?.takeIf { img -> img.userId == r.user.id } ?: throw ApiError(400, "image_rejected", "图片不可用,请重新上传")
    }
}

fun Router.clubCalls() {
    get("static/club-badges/{file}", Auth.NONE) { r ->
        val n = r.p("file").substringBefore('.').toIntOrNull()?.takeIf { it in 1..ClubStore.PRESETS } ?: throw notFound("徽章")
        Reply(200, ClubStore.presetPng(n), "image/png")
    }

    get("v1/clubs/badge-presets", Auth.OPTIONAL) { _ ->
        j("items" to (1..ClubStore.PRESETS).map { j("preset" to it, "url" to ClubStore.presetUrl(it)) })
    }

    get("v1/clubs", Auth.OPTIONAL) { r ->
        val u = r.userOrNull
        val city = Regions.byId(r.q("cityRegionId"))
            ?: r.qd("lat")?.let { lat -> r.qd("lon")?.let { Regions.cityAt(lat, it) } }
        val kw = r.q("keyword")
        var list = Db.clubs.values.filter { c -> u == null || c.ownerId !in u.blocked }
        if (kw != null) list = list.filter { kw in it.name || kw in it.intro }
        else if (city != null) list = list.filter { c ->
            // Nearby: the city first, then the rest of its province.
            val cc = Regions.byId(c.cityId)
            c.cityId == city.id || (r.q("scope") == "nearby" && cc?.parentId == city.parentId)
        }.sortedBy { if (it.cityId == city.id) 0 else 1 }
        val limit = r.qi("limit") ?: 20
        j(
            "items" to list.take(limit).map { ClubStore.card(it, u) }, "total" to list.size,
            "city" to city?.let { j("regionId" to it.id, "name" to it.name) },
            "province" to city?.let { Regions.province(it) }?.let { j("regionId" to it.id, "name" to it.name) },
        )
    }

    post("v1/clubs") { r ->
        Idempotency.once(r, "club") {
            val u = r.user
            needPhone(u)
            val name = r.need("name").trim(); val intro = r.s("intro").orEmpty().trim()
            ClubStore.checkText(name, intro)
            val city = Regions.byId(r.need("cityRegionId")) ?: throw ApiError(400, "bad_request", "未知城市")
            if (Db.clubs.values.any { it.ownerId == u.id }) throw ApiError(409, "club_limit", "每人只能创建一个车友会")
            var id: String
            do id = Db.code(8) while (Db.clubs.containsKey(id))
            val c = Club(id, u.id, name)
            c.intro = intro; c.cityId = city.id
            c.badgeUrl = ClubStore.image(r, r.s("badgeAssetId"))?.url
            c.badgePreset = r.i("badgePreset")?.takeIf { it in 1..ClubStore.PRESETS }
            c.members[u.id] = now()
            Db.clubs[id] = c
            ClubStore.detail(c, u)
        }
    }

    get("v1/clubs/mine") { r ->
        j("items" to Db.clubs.values.filter { r.user.id in it.members }.map { ClubStore.card(it, r.user) })
    }

    get("v1/clubs/{id}", Auth.OPTIONAL) { r -> ClubStore.detail(ClubStore.get(r.p("id")), r.userOrNull) }

    patch("v1/clubs/{id}") { r ->
        val c = ClubStore.owner(r.p("id"), r.user)
        needPhone(r.user)
        ClubStore.checkText(r.s("name"), r.s("intro"))
        r.s("name")?.let { c.name = it.trim() }
        r.s("intro")?.let { c.intro = it.trim() }
        ClubStore.image(r, r.s("badgeAssetId"))?.let { c.badgeUrl = it.url; c.badgePreset = null }
        r.i("badgePreset")?.takeIf { it in 1..ClubStore.PRESETS }?.let { c.badgePreset = it; c.badgeUrl = null }
        ClubStore.image(r, r.s("qrAssetId"))?.let { c.qrUrl = it.url; c.qrAt = Instant.now() }
        r.s("wechatId")?.let { if (it.length > 40) throw ApiError(400, "bad_text", "微信号太长"); c.wechatId = it.trim() }
        r.b("showWechat")?.let { c.showWechat = it }
        r.b("showQr")?.let { c.showQr = it }
        r.s("contactScope")?.let { c.contactScope = if (it == "all") "all" else "members" }
        r.s("cityRegionId")?.let { c.cityId = Regions.byId(it)?.id ?: throw ApiError(400, "bad_request", "未知城市") }
        r.s("joinMode")?.let { c.joinMode = if (it == "approval") "approval" else "open" }
        r.s("joinRegion")?.let { c.joinRegion = if (it == "city" || it == "province") it else "any" }
        if (r.json.containsKey("joinBrands")) c.joinBrands = r.arr("joinBrands").mapNotNull { it.toString().trim('"').takeIf { s -> s.isNotBlank() } }.take(5)
        ClubStore.detail(c, r.user)
    }

    delete("v1/clubs/{id}") { r ->
        val c = ClubStore.owner(r.p("id"), r.user)
        Db.clubs.remove(c.id)
        c.members.keys.forEach { notify(it, r.user, "club", "车友会「${c.name}」已解散", clubId = c.id) }
        OK
    }

    post("v1/clubs/{id}/join") { r ->
        val c = ClubStore.get(r.p("id"))
        val u = r.user
        if (u.id !in c.members) {
            if (c.joinMode == "approval") throw ApiError(409, "club_join_needs_approval", "加入需要会长审核,请提交申请")
            c.members[u.id] = now()
            notify(c.ownerId, u, "club", "${u.nickname} 加入了「${c.name}」", clubId = c.id)
        }
        ClubStore.detail(c, u)
    }

    delete("v1/clubs/{id}/join") { r ->
        val c = ClubStore.get(r.p("id"))
        if (c.ownerId == r.user.id) throw ApiError(409, "owner_cannot_leave", "会长请先转让或解散车友会")
        c.members.remove(r.user.id)
        ClubStore.detail(c, r.user)
    }

    post("v1/clubs/{id}/applications") { r ->
        val c = ClubStore.get(r.p("id"))
        val u = r.user
        if (u.id in c.members) return@post ClubStore.detail(c, u)
        val msg = r.s("message")?.trim().orEmpty()
        if (msg.isNotEmpty()) needPhone(u)
        if (msg.codePointCount(0, msg.length) > 50) throw ApiError(400, "bad_text", "留言不超过 50 字")
        val last = c.apps.lastOrNull { it.userId == u.id }
        if (last?.status == "pending") return@post ClubStore.detail(c, u)
        if (last?.status == "rejected" && last.reapplyAt?.let { Instant.parse(it) > Instant.now() } == true)
            throw ApiError(409, "club_reapply_wait", "暂时不能再次申请")
        c.apps += ClubApp(Db.nextId(), u.id, msg)
        notify(c.ownerId, u, "club", "${u.nickname} 申请加入「${c.name}」", clubId = c.id)
        ClubStore.detail(c, u)
    }

    delete("v1/clubs/{id}/applications/mine") { r ->
        val c = ClubStore.get(r.p("id"))
        if (!c.apps.removeIf { it.userId == r.user.id && it.status == "pending" })
            throw ApiError(404, "club_application_not_found", "申请不存在或已处理")
        ClubStore.detail(c, r.user)
    }

    get("v1/clubs/{id}/applications") { r ->
        val c = ClubStore.owner(r.p("id"), r.user)
        val page = c.apps.filter { it.status == "pending" }.drop(r.qi("offset") ?: 0).take(r.qi("limit") ?: 20)
        j("items" to page.map { a -> el(ClubStore.member(c, a.userId) + mapOf("id" to a.id, "message" to a.message, "createdAt" to a.createdAt)) })
    }

    fun decide(r: Req, approve: Boolean): JsonElement {
        val c = ClubStore.owner(r.p("id"), r.user)
        val a = c.apps.firstOrNull { it.id == r.p("aid").toLongOrNull() && it.status == "pending" }
            ?: throw ApiError(404, "club_application_not_found", "申请不存在或已处理")
        if (approve) {
            a.status = "approved"; c.members[a.userId] = now()
            notify(a.userId, r.user, "club", "你已加入「${c.name}」", clubId = c.id)
        } else {
            a.status = "rejected"; a.reapplyAt = Instant.now().plus(Duration.ofDays(7)).toString()
            notify(a.userId, r.user, "club", "「${c.name}」没有通过你的申请", clubId = c.id)
        }
        return OK
    }
    post("v1/clubs/{id}/applications/{aid}/approve") { r -> decide(r, true) }
    post("v1/clubs/{id}/applications/{aid}/reject") { r -> decide(r, false) }

    get("v1/clubs/{id}/members") { r ->
        val c = ClubStore.get(r.p("id"))
        if (r.user.id !in c.members) throw forbidden("加入后才能看到成员")
        val ids = listOf(c.ownerId) + c.members.keys.filter { it != c.ownerId }
        j("items" to ids.drop(r.qi("offset") ?: 0).take(r.qi("limit") ?: 50).map { ClubStore.member(c, it) })
    }

    delete("v1/clubs/{id}/members/{uid}") { r ->
        val c = ClubStore.owner(r.p("id"), r.user)
        val who = r.p("uid")
        if (who == c.ownerId || c.members.remove(who) == null) throw ApiError(400, "not_member", "这位骑手不在车友会里")
        notify(who, r.user, "club", "你已被移出「${c.name}」", clubId = c.id)
        OK
    }

    post("v1/clubs/{id}/transfer") { r ->
        val c = ClubStore.owner(r.p("id"), r.user)
        val to = r.need("userId")
        if (to !in c.members || to == c.ownerId) throw ApiError(400, "not_member", "只能转让给车友会成员")
        c.ownerId = to
        notify(to, r.user, "club", "${r.user.nickname} 把「${c.name}」转让给了你", clubId = c.id)
        ClubStore.detail(c, r.user)
    }

    post("v1/clubs/{id}/contact-report") { r ->
        val c = ClubStore.get(r.p("id"))
        if (r.user.id !in c.members) throw forbidden("加入后才能反馈")
        Db.reports += Report("club_contact", c.id, r.user.id, "contact_invalid", "")
        notify(c.ownerId, r.user, "club", "有成员反馈「${c.name}」的微信群加入方式失效了,请更新", clubId = c.id)
        OK
    }

    post("v1/clubs/{id}/report") { r ->
        Idempotency.once(r, "club-report") { ClubStore.get(r.p("id")); report("club", r.p("id"), r) }
    }

    get("v1/clubs/{id}/comments") { r ->
        val c = ClubStore.get(r.p("id"))
        if (r.user.id !in c.members) throw forbidden("加入后才能看到留言")
        commentsJson(c.commentIds, r.user, r.qi("limit") ?: 100)
    }

    post("v1/clubs/{id}/comments") { r ->
        Idempotency.once(r, "club-comment") {
            val c = ClubStore.get(r.p("id"))
            val u = r.user
            if (u.id !in c.members) throw forbidden("加入后才能留言")
            needPhone(u)
            val text = r.s("text")?.trim().orEmpty()
            if (text.codePointCount(0, text.length) > 100) throw ApiError(400, "bad_text", "留言不超过 100 字")
            val today = java.time.LocalDate.now().toString()
            if (c.commentIds.mapNotNull { Db.comments[it] }.count { it.userId == u.id && it.createdAt.startsWith(today) } >= 20)
                throw ApiError(429, "club_comment_daily_limit", "今天留言太多了,明天再来")
            addComment(c.commentIds, u, text)
        }
    }

    delete("v1/clubs/{id}/comments/{cid}") { r ->
        val c = ClubStore.get(r.p("id"))
        val cid = r.p("cid").toLongOrNull()
        val cm = Db.comments[cid]?.takeIf { cid in c.commentIds } ?: throw notFound("留言")
        if (cm.userId != r.user.id && c.ownerId != r.user.id) throw forbidden()
        c.commentIds.remove(cid); Db.comments.remove(cid)
        OK
    }
}
