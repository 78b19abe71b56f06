/*
 * Stand-in for the GalneVia backend's rider calls: blocks, public rider cards, reports of users
 * and comments, comment likes, the distance and career ledger with levels (v1/me/distance,
 * v1/me/stats), rider tag definitions and the vehicle catalog (served with an ETag), and the
 * vehicle brand logos (plain one-colour shapes).
 */
package stubs.server

import java.security.MessageDigest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A 200 with an ETag, or a 304 when the caller holds the same one. */
fun withEtag(r: Req, body: JsonElement): Reply {
    val bytes = body.toString().toByteArray()
    val tag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }.take(16) + "\""
    val asked = r.header("If-None-Match")?.let { if (it.startsWith("\"")) it else "\"$it\"" }
    return if (asked == tag) Reply(304, ByteArray(0), headers = mapOf("ETag" to tag))
    else Reply(200, bytes, headers = mapOf("ETag" to tag))
}

private fun tag(id: String, name: String, metric: String, unit: String, what: String, steps: List<Int>, params: Map<String, Any> = emptyMap()) = j(
    "id" to id, "name" to name, "enabled" to true, "metric" to metric,
    "source" to if (metric == "first_ride_count" || metric == "rally_completed") "server" else "ledger", "params" to params,
    "levels" to steps.mapIndexed { i, n -> j("level" to i + 1, "threshold" to n, "unit" to unit, "desc" to "一年内$what $n $unit") },
)

/** The rider tags the app computes (RiderTagMath's metrics), three levels each. */
private val riderTagDefs = j(
    "version" to 1,
    "tags" to listOf(
        tag("long_day", "长途", "long_day_count", "天", "单日骑行超过 200 公里", listOf(1, 5, 20), mapOf("minDayKm" to 200)),
        tag("weekend", "周末骑士", "weekend_weeks", "周", "周末出骑", listOf(4, 12, 30)),
        tag("night", "夜骑", "night_rides", "次", "夜间骑行", listOf(3, 10, 30)),
        tag("new_city", "探城", "new_city_count", "城", "骑到新城市", listOf(3, 10, 30)),
        tag("replicate", "复刻达人", "replicate_routes", "条", "复刻路线", listOf(1, 5, 20)),
        tag("first_ride", "首骑", "first_ride_count", "条", "首骑路线", listOf(1, 3, 10)),
        tag("rally", "集结", "rally_completed", "次", "完成集结", listOf(1, 5, 20)),
    ),
)

/** brand key, name, English name, country, colour, categories (name to models). */
private val catalogBrands = listOf(
    listOf("honda", "本田", "Honda", "JP", "#CC0000", "街车" to "CB650R,CB500F", "仿赛" to "CBR650R,CBR1000RR-R", "探险" to "CRF1100L"),
    listOf("yamaha", "雅马哈", "Yamaha", "JP", "#1B2A8A", "街车" to "MT-07,MT-09", "仿赛" to "YZF-R3,YZF-R1"),
    listOf("kawasaki", "川崎", "Kawasaki", "JP", "#2E9A3A", "街车" to "Z650,Z900", "仿赛" to "Ninja 400,Ninja ZX-6R"),
    listOf("suzuki", "铃木", "Suzuki", "JP", "#1060B0", "街车" to "GSX-8S", "探险" to "V-Strom 800DE"),
    listOf("bmw", "宝马", "BMW", "DE", "#0066B1", "仿赛" to "S 1000 RR", "探险" to "R 1300 GS,F 900 GS", "街车" to "S 1000 R"),
    listOf("ducati", "杜卡迪", "Ducati", "IT", "#CC0000", "街车" to "Monster,Streetfighter V4", "仿赛" to "Panigale V4"),
    listOf("ktm", "KTM", "KTM", "AT", "#FF6600", "街车" to "390 Duke,790 Duke", "探险" to "890 Adventure"),
    listOf("cfmoto", "春风", "CFMOTO", "CN", "#0A8CC8", "街车" to "800NK,450NK", "仿赛" to "450SR", "探险" to "800MT"),
    listOf("qjmotor", "钱江", "QJMOTOR", "CN", "#D0102A", "街车" to "赛 600", "仿赛" to "赛 450"),
)

private val vehicleCatalog = j(
    "version" to "1",
    "brands" to catalogBrands.map { b ->
        j("key" to b[0], "name" to b[1], "nameEn" to b[2], "country" to b[3], "color" to b[4], "logo" to true,
            "categories" to b.drop(5).map { c -> (c as Pair<*, *>).let { j("name" to it.first, "models" to (it.second as String).split(',')) } })
    },
)

fun Router.socialCalls() {
    post("v1/users/block") { r ->
        val who = r.need("targetUserId")
        if (who == r.user.id) throw ApiError(400, "bad_request", "不能拉黑自己")
        Db.user(who) ?: throw notFound("用户")
        r.user.blocked[who] = now()
        OK
    }
    delete("v1/users/block") { r -> r.user.blocked.remove(r.q("targetUserId")); OK }
    get("v1/users/blocks") { r ->
        j("items" to r.user.blocked.keys.map { j("userId" to it, "nickname" to (Db.user(it)?.nickname ?: "")) })
    }

    get("v1/users/{id}/card", Auth.OPTIONAL) { r ->
        val u = Db.user(r.p("id")) ?: throw notFound("用户")
        val card = u.riderCard
        val lv = Levels.of(u.totalDistanceM)
        val public = card?.bool("publicStats") == true
        j(
            "userId" to u.id, "nickname" to u.nickname, "avatarUrl" to u.avatar?.url, "level" to lv.first, "levelTitle" to lv.second,
            "isMember" to u.isMember(), "tags" to card?.get("tags"), "vehicleName" to card?.str("vehicleName"),
            "totalKm" to if (public) card?.int("totalKm") else null, "provinces" to if (public) card?.int("provinces") else null,
        )
    }

    put("v1/me/rider-card") { r ->
        needPhone(r.user)
        r.user.riderCard = r.json
        OK
    }

    post("v1/users/{id}/report") { r -> Db.user(r.p("id")) ?: throw notFound("用户"); report("user", r.p("id"), r) }

    post("v1/comments/{id}/like") { r ->
        val c = Db.comments[r.p("id").toLongOrNull()] ?: throw notFound("评论")
        if (!c.likes.add(r.user.id)) c.likes.remove(r.user.id)
        j("likeCount" to c.likes.size)
    }
    post("v1/comments/{id}/report") { r ->
        Db.comments[r.p("id").toLongOrNull()] ?: throw notFound("评论")
        report("comment", r.p("id"), r)
    }

    post("v1/me/distance") { r ->
        val u = r.user
        u.totalDistanceM = maxOf(u.totalDistanceM, r.l("totalM") ?: 0L)
        r.obj("career")?.let { mine ->
            // Each figure only grows: the larger of what the server had and what the device sends.
            val old = u.career as? JsonObject
            u.career = j(*listOf("rides", "maxRideM", "ascentM", "loops", "topSpeedKmh", "nightRides").map { k ->
                k to maxOf(mine.lng(k) ?: 0L, old.lng(k) ?: 0L)
            }.toTypedArray())
        }
        stats(u)
    }
    get("v1/me/stats") { r -> stats(r.user) }

    get("v1/rider-tags/defs", Auth.NONE) { r -> withEtag(r, riderTagDefs) }
    get("v1/vehicles/catalog", Auth.OPTIONAL) { r -> withEtag(r, vehicleCatalog) }
    get("static/vehicle-logos/{file}", Auth.NONE) { r ->
        val b = catalogBrands.firstOrNull { it[0] == r.p("file").removeSuffix(".svg") } ?: throw notFound("图标")
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 48 48"><circle cx="24" cy="24" r="22" fill="${b[4]}"/></svg>"""
        Reply(200, svg.toByteArray(), "image/svg+xml")
    }
}

private fun stats(u: User): JsonObject {
    val lv = Levels.of(u.totalDistanceM)
    return j(
        "totalDistanceM" to u.totalDistanceM, "growth" to (u.totalDistanceM / 1000).toInt(), "level" to lv.first,
        "levelTitle" to lv.second, "nextGrowth" to Levels.next(u.totalDistanceM), "career" to u.career,
        "firstRideCount" to Db.routes.values.count { it.firstRide?.userId == u.id },
        "rallyCompleted" to Db.rides.values.count { d ->
            d.rally?.let { it.departedAt != null && it.closedAt != null && u.id in it.members } == true
        },
    )
}
