/*
 * Stand-in for the GalneVia backend's route square (v1/routes/…, v1/me/favorites, v1/me/footprint,
 * v1/me/first-rides): a route published (from a track, a plan or an off-road import) is found by
 * search, nearby, clusters and by-no; its detail, comments, rating, check-ins, favourites,
 * replicas, first ride and reports follow it.
 */
package stubs.server

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class Waypoint(val lat: Double, val lon: Double, val name: String)
class CheckinRec(val id: String, val userId: String, val nick: String, val note: String) { val createdAt = now() }
class FirstRideRec(val userId: String, val date: String, var anonymous: Boolean)

class Route(val id: String, val no: Int, val authorId: String?, var authorName: String, var title: String) {
    var difficulty = "medium"
    var tags: List<String> = emptyList()
    var vehicleType: String? = null
    var distanceM = 0
    var durationS = 0
    var maxSpeedKmh: Int? = null
    var avgSpeedKmh: Int? = null
    var points: List<Pair<Double, Double>> = emptyList()
    var waypoints: List<Waypoint> = emptyList()
    var ascentM: Int? = null
    var maxAltM: Int? = null
    var photos: List<UploadedImage> = emptyList()
    val createdAt = now()
    var surface: String? = null
    /** "outline" for off-road routes: others see only a shape and the entries. */
    var geometry: String? = null
    var auditStatus = "approved"
    var delisted = false
    /** Planned, not yet ridden: the first rider along it names it. */
    var awaitingFirstRide = false
    var firstRide: FirstRideRec? = null
    var replicateCount = 0
    val checkins = mutableListOf<CheckinRec>()
    val ratings = linkedMapOf<String, Int>()
    val commentIds = mutableListOf<Long>()
    var segments: JsonArray? = null
    var offroadEntries: JsonArray? = null
    var offroadHint: JsonObject? = null

    val start get() = points.firstOrNull() ?: (0.0 to 0.0)
    val city get() = Regions.cityAt(start.first, start.second)
    val likes get() = ratings.values.count { it > 0 }
    val dislikes get() = ratings.values.count { it < 0 }
    val favoriteCount get() = Db.users.values.count { id in it.favorites }
    val visible get() = !delisted && auditStatus == "approved"
    fun shownTo(u: User?) = visible || (u != null && u.id == authorId)
}

object RouteStore {
    private var lastNo = 10000000  // route numbers are 8 digits (the app looks up exactly 8)

    fun add(author: User?, authorName: String, title: String): Route {
        var id: String
        do id = Db.code(8) while (Db.routes.containsKey(id))
        return Route(id, ++lastNo, author?.id, authorName, title).also { Db.routes[id] = it }
    }

    fun get(id: String, viewer: User?): Route =
        Db.routes[id]?.takeIf { it.shownTo(viewer) } ?: throw notFound("路线")

    /** Bends along the path: turns over 30° per ~50 m step, sharp over 75°. */
    fun curves(r: Route): JsonObject? {
        if (r.points.size < 3 || r.distanceM <= 0) return null
        val step = thin(r.points, (pathLength(r.points) / 50).toInt().coerceIn(3, 4000))
        var count = 0; var sharp = 0
        val heads = step.zipWithNext().filter { (a, b) -> a != b }.map { (a, b) ->
            Math.toDegrees(atan2((b.second - a.second) * cos(Math.toRadians(a.first)), b.first - a.first))
        }
        heads.zipWithNext().forEach { (h1, h2) ->
            val d = abs(((h2 - h1 + 540) % 360) - 180)
            if (d > 30) count++
            if (d > 75) sharp++
        }
        return j("count" to count, "sharp" to sharp, "perKm" to (count / (r.distanceM / 1000.0) * 10).roundToInt() / 10.0)
    }

    private fun curvy(r: Route): Boolean? = curves(r)?.let { it.dbl("perKm")!! >= 1.5 }

    /** The shape in a unit box, for outline routes. */
    private fun outline(r: Route): JsonObject? {
        if (r.geometry != "outline" || r.points.size < 2) return null
        val pts = thin(r.points, 60)
        val minLat = pts.minOf { it.first }; val maxLat = pts.maxOf { it.first }
        val minLon = pts.minOf { it.second }; val maxLon = pts.maxOf { it.second }
        val w = (maxLon - minLon) * cos(Math.toRadians((minLat + maxLat) / 2)); val h = maxLat - minLat
        val span = maxOf(w, h, 1e-9)
        return j(
            "w" to w / span, "h" to h / span,
            "points" to pts.map { p ->
                listOf((p.second - minLon) * cos(Math.toRadians((minLat + maxLat) / 2)) / span, (p.first - minLat) / span)
            },
        )
    }

    private fun thumb(r: Route): String? = if (r.geometry == "outline") null else lonLat(thin(r.points, 40)).ifEmpty { null }

    private fun author(r: Route): Map<String, Any?> {
        val u = Db.user(r.authorId)
        return mapOf(
            "authorName" to (u?.nickname ?: r.authorName), "authorAvatarUrl" to u?.avatar?.url,
            "authorUserId" to r.authorId, "authorLevel" to Levels.of(u?.totalDistanceM ?: 0).first,
            "authorLevelTitle" to Levels.of(u?.totalDistanceM ?: 0).second, "authorIsMember" to (u?.isMember() == true),
        )
    }

    fun summary(r: Route, viewer: User?, nearFrom: Pair<Double, Double>? = null, tier: Int? = null): JsonObject = el(
        linkedMapOf(
            "id" to r.id, "title" to r.title, "travelMode" to "moto", "distanceM" to r.distanceM, "durationS" to r.durationS,
            "difficulty" to r.difficulty, "tags" to r.tags, "regionName" to Regions.label(r.city),
        ) + author(r) + linkedMapOf(
            "favoriteCount" to r.favoriteCount, "favoritedByMe" to (viewer != null && r.id in viewer.favorites),
            "delisted" to r.delisted, "vehicleType" to r.vehicleType, "replicateCount" to r.replicateCount,
            "checkinCount" to r.checkins.size, "likeCount" to r.likes, "dislikeCount" to r.dislikes,
            "coverUrl" to r.photos.firstOrNull()?.url, "thumbPolyline" to thumb(r),
            "nearKm" to nearFrom?.let { (haversine(it.first, it.second, r.start.first, r.start.second) / 100).roundToInt() / 10.0 },
            "tier" to tier, "curves" to curves(r), "curvy" to curvy(r), "surface" to r.surface,
            "geometry" to r.geometry, "outline" to outline(r), "awaitingFirstRide" to r.awaitingFirstRide,
        ),
    ) as JsonObject

    fun firstRide(r: Route, viewer: User?): JsonObject? {
        val f = r.firstRide ?: return if (r.awaitingFirstRide) j("claimed" to false) else null
        val u = Db.user(f.userId)
        val mine = viewer?.id == f.userId
        return j(
            "claimed" to true, "name" to if (f.anonymous && !mine) "" else (u?.nickname ?: ""), "date" to f.date,
            "anonymous" to f.anonymous, "author" to (f.userId == r.authorId), "mine" to mine, "canShowName" to mine,
            "line" to if (f.anonymous) "首骑 · ${f.date}" else "${u?.nickname ?: "佚名"} 首骑 · ${f.date}",
        )
    }

    fun detail(r: Route, viewer: User?): JsonObject {
        val full = r.geometry != "outline" || viewer?.id == r.authorId
        val wps = if (r.waypoints.isNotEmpty()) r.waypoints else listOfNotNull(
            r.points.firstOrNull()?.let { Waypoint(it.first, it.second, "起点") },
            r.points.lastOrNull()?.let { Waypoint(it.first, it.second, "终点") },
        )
        return el(
            linkedMapOf(
                "id" to r.id, "title" to r.title, "travelMode" to "moto", "distanceM" to r.distanceM, "durationS" to r.durationS,
                "difficulty" to r.difficulty, "tags" to r.tags, "regionName" to Regions.label(r.city),
                "replicateCount" to r.replicateCount, "checkinCount" to r.checkins.size, "coverUrl" to r.photos.firstOrNull()?.url,
            ) + author(r) + linkedMapOf(
                "favoriteCount" to r.favoriteCount, "favoritedByMe" to (viewer != null && r.id in viewer.favorites),
                "checkedInByMe" to (viewer != null && r.checkins.any { it.userId == viewer.id }),
                "vehicleType" to r.vehicleType,
                "photos" to r.photos.map { j("url" to it.url, "width" to it.width, "height" to it.height) },
                "routeNo" to r.no,
                "segments" to (r.segments ?: if (full && r.points.size >= 2) JsonArray(listOf(j(
                    "seq" to 0, "roadClass" to "unknown", "distanceM" to r.distanceM, "durationS" to r.durationS,
                    "polyline" to lonLat(r.points),
                ))) else JsonArray(emptyList())),
                "waypoints" to wps.mapIndexed { i, w -> j("seq" to i, "lat" to w.lat, "lon" to w.lon, "name" to w.name) },
                "waypointNames" to wps.map { it.name },
                "likeCount" to r.likes, "dislikeCount" to r.dislikes, "myRating" to (viewer?.let { r.ratings[it.id] } ?: 0),
                "maxSpeedKmh" to r.maxSpeedKmh, "avgSpeedKmh" to r.avgSpeedKmh, "auditStatus" to r.auditStatus,
                "curves" to curves(r), "curvy" to curvy(r), "surface" to r.surface, "geometry" to r.geometry,
                "outline" to outline(r), "offroadHint" to r.offroadHint, "firstRide" to firstRide(r, viewer),
            ),
        ) as JsonObject
    }

    fun visibleTo(viewer: User?): List<Route> = Db.routes.values.filter { r ->
        r.visible && (viewer == null || r.authorId !in viewer.blocked)
    }
}

/** Levels by distance ridden: (level, title). */
object Levels {
    private val steps = listOf(0L to "新手上路", 500_000L to "入门骑士", 2_000_000L to "熟练骑士", 5_000_000L to "资深骑士", 10_000_000L to "老炮")
    fun of(totalM: Long): Pair<Int, String> {
        val i = steps.indexOfLast { totalM >= it.first }
        return (i + 1) to steps[i].second
    }
    fun next(totalM: Long): Int? = steps.firstOrNull { it.first > totalM }?.let { (it.first / 1000).toInt() }
}

private fun comment(c: CommentRec, viewer: User?): JsonObject {
    val u = Db.user(c.userId)
    val lv = Levels.of(u?.totalDistanceM ?: 0)
    return j(
        "id" to c.id, "userNick" to (u?.nickname ?: c.nick), "userAvatarUrl" to u?.avatar?.url, "userId" to c.userId,
        "userLevel" to lv.first, "userLevelTitle" to lv.second, "userIsMember" to (u?.isMember() == true),
        "text" to c.text, "likeCount" to c.likes.size, "likedByMe" to (viewer != null && viewer.id in c.likes),
        "createdAt" to c.createdAt,
    )
}

fun commentsJson(ids: List<Long>, viewer: User?, limit: Int = 200): JsonObject = j(
    "items" to ids.mapNotNull { Db.comments[it] }.filter { viewer == null || it.userId !in viewer.blocked }
        .sortedByDescending { it.id }.take(limit).map { comment(it, viewer) },
)

/** Adds a comment of [u] to [ids]; empty or over-long text is refused. */
fun addComment(ids: MutableList<Long>, u: User, text: String?): JsonObject {
    val t = text?.trim().orEmpty()
    if (t.isEmpty() || t.length > 500) throw ApiError(400, "bad_text", "评论内容不能为空且不超过 500 字")
    val c = CommentRec(Db.nextId(), u.id, u.nickname, t)
    Db.comments[c.id] = c; ids += c.id
    return comment(c, u)
}

fun report(kind: String, id: String, r: Req): JsonObject {
    val u = r.user
    Db.reports += Report(kind, id, u.id, r.need("reason"), r.s("detail").orEmpty())
    // Three reporters hide a route from the square until reviewed.
    val limited = kind == "route" && Db.reports.filter { it.kind == kind && it.targetId == id }.map { it.userId }.toSet().size >= 3
    if (limited) Db.routes[id]?.delisted = true
    return j("ok" to true, "autoLimited" to limited)
}

/** Needs a bound phone for writes that publish content (403 `phone_required`). */
fun needPhone(u: User) { if (u.phone == null) throw ApiError(403, "phone_required", "发布内容前请先绑定手机号") }

private val difficulties = setOf("easy", "medium", "hard", "expert")

fun Router.routeCalls() {
    post("v1/routes/publish") { r ->
        val u = r.user
        needPhone(u)
        val pts = parseLonLat(r.s("polyline", "trackPolyline"))
        if (pts.size < 2) throw ApiError(400, "bad_request", "轨迹太短")
        val route = RouteStore.add(u, r.s("author", "creator") ?: u.nickname, r.need("title").trim())
        route.difficulty = r.s("difficulty")?.takeIf { it in difficulties } ?: "medium"
        route.tags = r.arr("tags").mapNotNull { it.toString().trim('"').takeIf { s -> s.isNotBlank() } }
        route.vehicleType = r.s("vehicleType", "vehicleCategory")
        route.distanceM = r.i("distanceM") ?: pathLength(pts).toInt()
        route.durationS = r.i("durationS") ?: 0
        route.maxSpeedKmh = r.i("maxSpeedKmh"); route.avgSpeedKmh = r.i("avgSpeedKmh")
        route.points = pts
        route.waypoints = r.arr("waypoints", "sampledWaypoints").map { Waypoint(it.dbl("lat") ?: 0.0, it.dbl("lon") ?: it.dbl("lng") ?: 0.0, it.str("name").orEmpty()) }
        route.ascentM = r.i("ascentM", "elevationGainM"); route.maxAltM = r.i("maxAltM", "maxElevationM")
        route.photos = r.arr("photoAssetIds", "photos").mapNotNull { Uploads.images[it.toString().trim('"')] }
        route.surface = "paved"
        j("routeId" to route.id, "status" to route.auditStatus)
    }

    get("v1/routes/search", Auth.OPTIONAL) { r ->
        val viewer = r.userOrNull
        val from = r.qd("lat")?.let { lat -> r.qd("lon")?.let { lat to it } }
        val region = Regions.byId(r.q("regionId"))
        var list = RouteStore.visibleTo(viewer).filter { rt ->
            (r.q("vehicleType") == null || rt.vehicleType == r.q("vehicleType")) &&
                (r.q("travelMode") == null || r.q("travelMode") == "moto") &&
                (r.qi("distanceMinM")?.let { rt.distanceM >= it } ?: true) &&
                (r.qi("distanceMaxM")?.let { rt.distanceM <= it } ?: true) &&
                (r.qi("durationMaxS")?.let { rt.durationS <= it } ?: true) &&
                (r.q("difficulty")?.let { rt.difficulty == it } ?: true) &&
                (r.q("curvy") == null || RouteStore.curves(rt)?.dbl("perKm")?.let { it >= 1.5 } == true) &&
                (r.q("surface")?.let { (rt.surface ?: "paved") == it } ?: true)
        }
        // A region lists its own routes first (tier 1), then the rest of its province (tier 2).
        fun tierOf(rt: Route): Int? = when {
            region == null -> null
            rt.city.id == region.id || rt.city.parentId == region.id -> 1
            region.level == "city" && rt.city.parentId == region.parentId -> 2
            else -> null
        }
        if (region != null) list = list.filter { tierOf(it) != null }
        list = when (r.q("sort") ?: "hot") {
            "near" -> if (from != null) list.sortedBy { haversine(from.first, from.second, it.start.first, it.start.second) } else list
            "newest" -> list.sortedByDescending { it.createdAt }
            "reputation" -> list.sortedByDescending { it.likes - it.dislikes }
            "distance" -> list.sortedByDescending { it.distanceM }
            else -> list.sortedByDescending { it.replicateCount * 3 + it.favoriteCount * 2 + it.checkins.size }
        }
        if (region != null) list = list.sortedBy { tierOf(it) }
        val page = (r.qi("page") ?: 1).coerceAtLeast(1); val size = (r.qi("pageSize") ?: 20).coerceIn(1, 100)
        j(
            "total" to list.size,
            "items" to list.drop((page - 1) * size).take(size).map { RouteStore.summary(it, viewer, from, tierOf(it)) },
            "local" to region?.let {
                j("regionId" to it.id, "regionName" to it.name, "tiers" to listOfNotNull(
                    j("tier" to 1, "title" to "${it.name}的路线"),
                    Regions.byId(it.parentId)?.let { p -> j("tier" to 2, "title" to "${p.name}其他路线") },
                ))
            },
        )
    }

    get("v1/routes/nearby", Auth.OPTIONAL) { r ->
        val lat = r.qd("lat") ?: throw ApiError(400, "bad_request", "缺少 lat"); val lon = r.qd("lon") ?: throw ApiError(400, "bad_request", "缺少 lon")
        val limit = (r.qi("limit") ?: 8).coerceIn(1, 50)
        j("items" to RouteStore.visibleTo(r.userOrNull).map { it to haversine(lat, lon, it.start.first, it.start.second) }
            .sortedBy { it.second }.take(limit).map { (rt, m) ->
                j(
                    "id" to rt.id, "title" to rt.title, "distanceM" to rt.distanceM, "durationS" to rt.durationS,
                    "thumbPolyline" to if (rt.geometry == "outline") null else lonLat(thin(rt.points, 40)),
                    "distanceKm" to (m / 100).roundToInt() / 10.0, "anchorLat" to rt.start.first, "anchorLon" to rt.start.second,
                    "bubbleName" to rt.city.name, "difficulty" to rt.difficulty, "tags" to rt.tags, "replicateCount" to rt.replicateCount,
                    "awaitingFirstRide" to rt.awaitingFirstRide, "curvy" to RouteStore.curves(rt)?.let { it.dbl("perKm")!! >= 1.5 },
                    "surface" to rt.surface, "geometry" to rt.geometry,
                    "outline" to RouteStore.summary(rt, null)["outline"],
                )
            })
    }

    get("v1/routes/nearby/clusters", Auth.OPTIONAL) { r ->
        val minLat = r.qd("minLat") ?: -90.0; val maxLat = r.qd("maxLat") ?: 90.0
        val minLon = r.qd("minLon") ?: -180.0; val maxLon = r.qd("maxLon") ?: 180.0
        val inBox = RouteStore.visibleTo(r.userOrNull).filter { it.start.first in minLat..maxLat && it.start.second in minLon..maxLon }
        // Grouped by the city they start in.
        j("items" to inBox.groupBy { it.city }.map { (city, rs) ->
            j("name" to city.name, "count" to rs.size, "lat" to rs.map { it.start.first }.average(), "lon" to rs.map { it.start.second }.average())
        })
    }

    get("v1/routes/by-no", Auth.OPTIONAL) { r ->
        val no = r.q("no")?.trim()?.trimStart('#', 'N', 'n', 'o', 'O', '.')?.toIntOrNull() ?: throw notFound("路线")
        j("id" to (Db.routes.values.firstOrNull { it.no == no && it.shownTo(r.userOrNull) }?.id ?: throw notFound("路线")))
    }

    get("v1/routes/{id}", Auth.OPTIONAL) { r -> RouteStore.detail(RouteStore.get(r.p("id"), r.userOrNull), r.userOrNull) }

    post("v1/routes/{id}/rate") { r ->
        val rt = RouteStore.get(r.p("id"), r.user)
        val v = (r.i("value") ?: 0).coerceIn(-1, 1)
        if (v == 0 || rt.ratings[r.user.id] == v) rt.ratings.remove(r.user.id) else rt.ratings[r.user.id] = v
        j("likeCount" to rt.likes, "dislikeCount" to rt.dislikes, "myRating" to (rt.ratings[r.user.id] ?: 0))
    }

    post("v1/routes/{id}/checkin") { r ->
        val u = r.user
        needPhone(u)
        val rt = RouteStore.get(r.p("id"), u)
        rt.checkins.removeAll { it.userId == u.id }
        rt.checkins += CheckinRec("c" + Db.nextId(), u.id, u.nickname, r.s("note").orEmpty())
        notify(rt.authorId, u, "checkin", "${u.nickname} 打卡了你的路线《${rt.title}》", routeId = rt.id)
        j("checkinCount" to rt.checkins.size)
    }

    delete("v1/routes/{id}/checkin") { r ->
        val rt = RouteStore.get(r.p("id"), r.user)
        rt.checkins.removeAll { it.userId == r.user.id }
        j("checkinCount" to rt.checkins.size)
    }

    get("v1/routes/{id}/checkins", Auth.OPTIONAL) { r ->
        val rt = RouteStore.get(r.p("id"), r.userOrNull)
        j("items" to rt.checkins.reversed().take((r.qi("limit") ?: 20).coerceIn(1, 100)).map {
            val u = Db.user(it.userId)
            j("id" to it.id, "routeId" to rt.id, "userId" to it.userId, "userNickname" to (u?.nickname ?: it.nick),
                "userAvatarUrl" to u?.avatar?.url, "note" to it.note.ifEmpty { null }, "createdAt" to it.createdAt)
        })
    }

    post("v1/routes/{id}/comments") { r ->
        needPhone(r.user)
        val rt = RouteStore.get(r.p("id"), r.user)
        addComment(rt.commentIds, r.user, r.s("text")).also {
            notify(rt.authorId, r.user, "comment", "${r.user.nickname} 评论了你的路线《${rt.title}》", routeId = rt.id)
        }
    }
    get("v1/routes/{id}/comments", Auth.OPTIONAL) { r -> commentsJson(RouteStore.get(r.p("id"), r.userOrNull).commentIds, r.userOrNull) }

    post("v1/routes/{id}/favorite") { r ->
        val rt = RouteStore.get(r.p("id"), r.user)
        val favs = r.user.favorites
        val on = if (rt.id in favs) { favs.remove(rt.id); false } else { favs.add(rt.id); true }
        j("favorited" to on, "favoriteCount" to rt.favoriteCount)
    }

    get("v1/me/favorites") { r ->
        j("items" to r.user.favorites.toList().reversed().mapNotNull { Db.routes[it] }.map { RouteStore.summary(it, r.user) })
    }

    post("v1/routes/{id}/report") { r -> RouteStore.get(r.p("id"), r.user); report("route", r.p("id"), r) }
    post("v1/checkins/{id}/report") { r ->
        if (Db.routes.values.none { rt -> rt.checkins.any { it.id == r.p("id") } }) throw notFound("打卡")
        report("checkin", r.p("id"), r)
    }

    post("v1/routes/{id}/replicate") { r ->
        val rt = RouteStore.get(r.p("id"), r.user)
        rt.replicateCount++
        notify(rt.authorId, r.user, "replicate", "${r.user.nickname} 复刻了你的路线《${rt.title}》", routeId = rt.id)
        j("replicateCount" to rt.replicateCount)
    }

    patch("v1/routes/{id}") { r ->
        val rt = RouteStore.get(r.p("id"), r.user)
        if (rt.authorId != r.user.id) throw forbidden("只有作者可以修改路线")
        val s = r.need("surface")
        if (s !in setOf("paved", "mixed", "offroad")) throw ApiError(400, "bad_request", "未知路面")
        // Marking off-road hides the full line from others and sends it back to review.
        if (s == "offroad" && rt.surface != "offroad") { rt.geometry = "outline"; rt.auditStatus = "pending" }
        rt.surface = s
        j("surface" to rt.surface)
    }

    post("v1/routes/{id}/first-ride") { r ->
        val u = r.user
        val rt = RouteStore.get(r.p("id"), u)
        val ride = r.arr("points").mapNotNull { p -> p.dbl("lat")?.let { lat -> p.dbl("lon")?.let { lat to it } } }
        val line = thin(rt.points, 200)
        // Share of the route's line passed within 100 m by the ride.
        val covered = if (line.isEmpty()) 0 else line.count { a -> ride.any { haversine(a.first, a.second, it.first, it.second) <= 100 } } * 100 / line.size
        val existing = rt.firstRide
        when {
            existing != null && existing.userId != u.id ->
                j("result" to "taken", "firstRide" to RouteStore.firstRide(rt, u), "coveragePct" to covered)
            existing != null -> j("result" to "won", "firstRide" to RouteStore.firstRide(rt, u), "coveragePct" to covered)
            !rt.awaitingFirstRide ->
                j("result" to "rejected", "code" to "not_awaiting", "message" to "这条路线已经有人骑过了", "coveragePct" to covered)
            covered < 80 ->
                j("result" to "rejected", "code" to "coverage_low", "reason" to "coverage", "message" to "只骑了路线的 $covered%,未能首骑", "coveragePct" to covered)
            else -> {
                rt.firstRide = FirstRideRec(u.id, java.time.LocalDate.now().toString(), false)
                rt.awaitingFirstRide = false
                j("result" to "won", "firstRide" to RouteStore.firstRide(rt, u), "coveragePct" to covered)
            }
        }
    }

    patch("v1/routes/{id}/first-ride") { r ->
        val rt = RouteStore.get(r.p("id"), r.user)
        val f = rt.firstRide?.takeIf { it.userId == r.user.id } ?: throw ApiError(403, "first_ride_revoked", "这条路线的首骑不属于你")
        f.anonymous = r.b("anonymous") == true
        j("firstRide" to RouteStore.firstRide(rt, r.user))
    }

    get("v1/me/first-rides") { r ->
        val mine = Db.routes.values.filter { it.firstRide?.userId == r.user.id }
        j("total" to mine.size, "items" to mine.map { rt ->
            val f = rt.firstRide!!
            j("routeId" to rt.id, "title" to rt.title, "date" to f.date, "dateText" to f.date.replace('-', '.'),
                "anonymous" to f.anonymous, "author" to (rt.authorId == r.user.id), "canShowName" to true)
        })
    }

    get("v1/me/footprint") { r ->
        val u = r.user
        val mine = Db.routes.values.mapNotNull { rt -> rt.checkins.lastOrNull { it.userId == u.id }?.let { rt to it } }
            .sortedByDescending { it.second.createdAt }
        val cities = mine.map { it.first.city }.distinct()
        val provinces = cities.map { Regions.province(it) }.distinct()
        j(
            "checkinCount" to mine.size, "routeCount" to mine.size,
            "favoriteCount" to u.favorites.size, "provinceCount" to provinces.size, "provinces" to provinces.map { it.name },
            "cityCount" to cities.size, "cities" to cities.map { it.name },
            "routes" to mine.map { (rt, c) ->
                j("routeId" to rt.id, "title" to rt.title, "regionName" to rt.city.name, "provinceName" to Regions.province(rt.city).name,
                    "distanceM" to rt.distanceM, "durationS" to rt.durationS, "checkinAt" to c.createdAt)
            },
        )
    }

    get("v1/regions", Auth.NONE) { r -> JsonArray(Regions.children(r.q("parentId")).map(Regions::json)) }
}
